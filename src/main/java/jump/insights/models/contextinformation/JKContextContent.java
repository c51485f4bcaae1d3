/*
 * Describes one piece of content as a Gson payload, with JSON keys fixed by @SerializedName;
 * JKEvent maps it to content details, EPG and recordings selection, and click events. Category,
 * subcategory and genres serialize as nested JSON objects. The transaction and content type enums
 * are held in transient fields, so only the integer codes the constructors derive from them reach
 * the JSON, under the keys contentType and contentTransactionType, while the matching getters
 * return the enums.
 */
package jump.insights.models.contextinformation;

import androidx.annotation.NonNull;

import java.util.List;

import jump.insights.models.track.events.JKContentType;
import jump.insights.models.track.events.JKTransactionType;
import com.google.gson.annotations.SerializedName;

public class JKContextContent {

    // Properties

    @SerializedName("contentId")
    @NonNull
    private String id;

    @SerializedName("contentTitle")
    @NonNull
    private String title;

    /**
     * The series fields are set only by the longer constructor; the shorter one leaves them null,
     * and a default Gson then omits them from output.
     */
    @SerializedName("serieTitle")
    private String serieTitle;

    @SerializedName("episodeNumber")
    private Integer episodeNumber;

    @SerializedName("seasonNumber")
    private Integer seasonNumber;

    @SerializedName("contentDescription")
    @NonNull
    private String description;

    @SerializedName("contentCategory")
    private JKContextCategory category;

    @SerializedName("contentSubcategory")
    private JKContextSubcategory subcategory;

    @SerializedName("contentGenres")
    private List<JKContextGenre> genres;

    @SerializedName("contentProvider")
    private String provider;

    /**
     * transient keeps the enum out of the JSON, and Gson also skips it when parsing, so an
     * instance built by JKEvent.parseContextInformation returns null from getTransaction even when
     * contentTransactionType was present.
     */
    private transient JKTransactionType rawTransaction;

    private transient JKContentType rawContentType;

    /**
     * Integer code of the content type, null when no type was given; this, not the enum, is what
     * Gson writes.
     */
    private Integer contentType;

    /**
     * Integer code of the transaction type, null when no transaction was given.
     */
    private Integer contentTransactionType;

    @SerializedName("contentLanguage")
    private String language;

    // Public Constructors

    public JKContextContent(String id, String title, String serieTitle, Integer episodeNumber, Integer seasonNumber, String description,
                            JKContextCategory category, JKContextSubcategory subcategory, List<JKContextGenre> genres, String provider,
                            JKTransactionType transaction, JKContentType type, String language) {
        this.id = id;
        this.title = title;
        this.serieTitle = serieTitle;
        this.episodeNumber = episodeNumber;
        this.seasonNumber = seasonNumber;
        this.description = description;
        this.category = category;
        this.subcategory = subcategory;
        this.genres = genres;
        this.provider = provider;
        rawTransaction = transaction;
        // Codes are derived only for non-null enums, so a null argument leaves the code null and
        // its key absent from default Gson output instead of throwing.
        if ( transaction != null ) {
            contentTransactionType = transaction.getCode();
        }
        if ( type != null ) {
            contentType = type.getCode();
        }
        rawContentType = type;
        this.language = language;
    }

    /**
     * Same as the longer constructor but without serieTitle, episodeNumber and seasonNumber, which
     * stay null.
     */
    public JKContextContent(String id, String title, String description, JKContextCategory category, JKContextSubcategory subcategory, List<JKContextGenre> genres, String provider,
                            JKTransactionType transaction, JKContentType type, String language) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.category = category;
        this.subcategory = subcategory;
        this.genres = genres;
        this.provider = provider;
        rawTransaction = transaction;
        rawContentType = type;
        if ( transaction != null ) {
            contentTransactionType = transaction.getCode();
        }
        if ( type != null ) {
            contentType = type.getCode();
        }
        this.language = language;
    }

    // Public Methods

    public JKContextCategory getCategory() {
        return category;
    }

    /**
     * Returns the enum passed to the constructor, not the serialized integer code.
     */
    public JKContentType getContentType() {
        return rawContentType;
    }

    public String getDescription() {
        return description;
    }

    public Integer getEpisodeNumber() {
        return episodeNumber;
    }

    public List<JKContextGenre> getGenres() {
        return genres;
    }

    public String getId() {
        return id;
    }

    public String getLanguage() {
        return language;
    }

    public String getProvider() {
        return provider;
    }

    public Integer getSeasonNumber() {
        return seasonNumber;
    }

    public String getSerieTitle() {
        return serieTitle;
    }

    public JKContextSubcategory getSubcategory() {
        return subcategory;
    }

    public String getTitle() {
        return title;
    }

    public JKTransactionType getTransaction() {
        return rawTransaction;
    }
}
