/*
 * Adds the module's generated binding mapper to the merged mapper that data binding loads under
 * this class name.
 */
package androidx.databinding;

/**
 * The mapper that DataBindingUtil loads: the app's mapper and, through it, those of its modules.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.drabelix.tvbridge.DataBinderMapperImpl());
  }
}
