package playerutils

import com.google.android.exoplayer2.source.CompositeSequenceableLoaderFactory
import com.google.android.exoplayer2.source.DefaultCompositeSequenceableLoaderFactory

/**
 * Joins the loaders of a DASH period's streams into one.
 */
class CompositeLoaderFactory :
    CompositeSequenceableLoaderFactory by DefaultCompositeSequenceableLoaderFactory()
