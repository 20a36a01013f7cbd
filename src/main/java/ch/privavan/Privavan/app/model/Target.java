/*
 * Holds one geo-located target as the app models it: identity, creator, texts, coordinates, media,
 * category, counters and three per-target flags. The JSON constructor fills the fields from a
 * server object, with the JSON_* constants naming the keys, and marks the target COMPLETE only
 * when every required key parsed. The nested enums turn wire strings into typed values and back.
 * Category also links each value to a color resource, a view id, a display label and a drawable.
 * Resource and media URLs are built from id or mediaId on each call rather than stored, and the
 * class is Serializable except for its transient bitmap.
 */
package ch.privavan.Privavan.app.model;

import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.helper.DateHelper;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Target implements Serializable {

    /**
     * Namespace that jsonExt puts in front of a key to build a prefixed key name.
     */
    public final static String PREFIX = "Target";

    /**
     * Key names the JSON constructor reads; NumComments, Liked, Favorized and Viewed are read
     * there as literal keys without constants.
     */
    public static final String JSON_ID = "Id";
    public static final String JSON_USER_ID = "UserId";
    public static final String JSON_CREATOR = "Creator";
    public static final String JSON_TITLE = "Title";
    public static final String JSON_HEADLINE = "Headline";
    public static final String JSON_DESC = "Description";
    public static final String JSON_LAT = "Latitude";
    public static final String JSON_LON = "Longitude";
    public static final String JSON_ALT = "Altitude";
    public static final String JSON_TYPE = "Type";
    public static final String JSON_MEDIA_ID = "MediaId";
    public static final String JSON_ALERT = "Alert";
    public static final String JSON_PUBLISHED = "Published";
    public static final String JSON_LAST_EDITED = "LastEdited";
    public static final String JSON_TIMESTAMP = "Timestamp";
    public static final String JSON_IMAGE = "Image";
    public static final String JSON_NUM_LIKES = "NumLikes";
    public static final String JSON_NUM_FAVORIZERS = "NumFavorizers";
    public static final String JSON_NUM_VIEWS = "NumViews";
    public static final String JSON_DIST = "Distance";
    public static final String JSON_CATEGORY = "Category";
    public static final String JSON_MEDIA_TYPE = "MediaType";
    public static final String JSON_MODEL_NAME_3D = "ModelName3D";

    public static final String CANDIDATE_ID = "CandidateId";
    public static final String ELECTION_ID = "ElectionId";

    /**
     * Kind of target, sent as a lowercase code; toString returns that code, so the value can go
     * straight into a request.
     */
    public enum Type {
        IMAGE("image"),
        GPS("gps"),
        ALL("all"),
        UNDEFINED("undefined");

        private String code;

        private Type(String code) {
            this.code = code;
        }

        /**
         * Exact, case-sensitive match on the code; null or unknown strings, including "undefined"
         * itself, fall through to UNDEFINED, e.g. "GPS" gives UNDEFINED while "gps" gives GPS.
         */
        public static Type fromString(String string) {

            if (string != null) {
                if (string.equals("image")) {
                    return IMAGE;
                } else if (string.equals("gps")) {
                    return GPS;
                } else if (string.equals("all")) {
                    return ALL;
                }
            }
            return UNDEFINED;
        }

        @Override
        public String toString() {
            return this.code;
        }
    }

    /**
     * Kind of media attached to a target, with the same code round trip as Type; THREED uses the
     * code "3d".
     */
    public enum MediaType {
        IMAGE("image"),
        VIDEO("video"),
        TEXT("text"),
        AUDIO("audio"),
        THREED("3d"),
        UNDEFINED("undefined");

        private String code;

        private MediaType(String code) {
            this.code = code;
        }

        /**
         * Null, unknown or differently cased codes become UNDEFINED, so "Video" parses as
         * UNDEFINED while "video" gives VIDEO.
         */
        public static MediaType fromString(String string) {

            if (string != null) {
                if (string.equals("image")) {
                    return IMAGE;
                } else if (string.equals("video")) {
                    return VIDEO;
                } else if (string.equals("text")) {
                    return TEXT;
                } else if (string.equals("audio")) {
                    return AUDIO;
                } else if (string.equals("3d")) {
                    return THREED;
                }
            }
            return UNDEFINED;
        }

        @Override
        public String toString() {
            return this.code;
        }
    }

    /**
     * Color category of a target, each value holding a color resource id; UNDEFINED holds -1, so a
     * caller of getColorResID has to check for it before any resource lookup.
     */
    public enum Category {
        LIGHTBLUE(R.color.privavan_light_blue),
        BLUE(R.color.privavan_blue_logo),
        DARKBLUE(R.color.privavan_blue),
        RED(R.color.privavan_red_logo),
        GREEN(R.color.privavan_green_logo),
        DARKGREEN(R.color.privavan_dark_green),
        VIOLET(R.color.privavan_violet_logo),
        ORANGE(R.color.privavan_orange),
        YELLOW(R.color.privavan_yellow_logo),
        WHITE(R.color.privavan_gray_logo),
        PROINNERSTADT(R.color.privavan_proinnerstadt),
        PROINNERSTADTVIOLETT(R.color.privavan_proinnerstadt_violett),
        PROINNERSTADTBLAU(R.color.privavan_proinnerstadt_blau),
        UNDEFINED(-1);

        private int resID;

        private Category(int resID) {
            this.resID = resID;
        }

        /**
         * Unlike the other parsers, a null or unknown string maps to WHITE rather than UNDEFINED,
         * so parsing never yields UNDEFINED; "white" itself also lands on WHITE by falling
         * through.
         */
        public static Category fromString(String string) {

            if (string != null) {
                if (string.equals("blue")) {
                    return BLUE;
                } else if (string.equals("lightblue")) {
                    return LIGHTBLUE;
                } else if (string.equals("darkblue")) {
                    return DARKBLUE;
                } else if (string.equals("red")) {
                    return RED;
                } else if (string.equals("green")) {
                    return GREEN;
                } else if (string.equals("darkgreen")) {
                    return DARKGREEN;
                } else if (string.equals("violet")) {
                    return VIOLET;
                } else if (string.equals("orange")) {
                    return ORANGE;
                } else if (string.equals("yellow")) {
                    return YELLOW;
                } else if (string.equals("proinnerstadt")) {
                    return PROINNERSTADT;
                } else if (string.equals("proinnerstadt_violett")) {
                    return PROINNERSTADTVIOLETT;
                } else if (string.equals("proinnerstadt_blau")) {
                    return PROINNERSTADTBLAU;
                }
            }
            return WHITE;
        }

        /**
         * Maps the id of a category view to its category; only nine ids are matched, the three
         * PROINNERSTADT values cannot be picked this way, and any other id gives WHITE.
         */
        public static Category getCategoryFromRId(int catId) {

            return catId == R.id.cat_lieblingsort ? Category.RED :
                    catId == R.id.cat_party ? Category.VIOLET :
                            catId == R.id.cat_attraktion ? Category.ORANGE :
                                    catId == R.id.cat_meetingpoint ? Category.DARKBLUE :
                                            catId == R.id.cat_urlaubsort ? Category.LIGHTBLUE :
                                                    catId == R.id.cat_shopping ? Category.BLUE :
                                                            catId == R.id.cat_gastronomie ? Category.GREEN :
                                                                    catId == R.id.cat_unterkunft ? Category.DARKGREEN :
                                                                            catId == R.id.cat_objekt ? Category.YELLOW :
                                                                                    Category.WHITE;
        }

        /**
         * Inverse of fromString: for every value except UNDEFINED,
         * fromString(getStringFromCategory(c)) returns c; UNDEFINED and WHITE both become "white",
         * so UNDEFINED reads back as WHITE.
         */
        public static String getStringFromCategory(Category value) {

            return value ==
                    Category.BLUE ? "blue" : value ==
                    Category.LIGHTBLUE ? "lightblue" : value ==
                    Category.DARKBLUE ? "darkblue" : value ==
                    Category.RED ? "red" : value ==
                    Category.GREEN ? "green" : value ==
                    Category.DARKGREEN ? "darkgreen" : value ==
                    Category.VIOLET ? "violet" : value ==
                    Category.ORANGE ? "orange" : value ==
                    Category.YELLOW ? "yellow" : value ==
                    Category.PROINNERSTADT ? "proinnerstadt" : value ==
                    Category.PROINNERSTADTVIOLETT ? "proinnerstadt_violett" : value ==
                    Category.PROINNERSTADTBLAU ? "proinnerstadt_blau":  "white";
        }

        public int getColorResID() {
            return resID;
        }
    }

    /**
     * Display label for the category of the given target rather than this one; the three
     * PROINNERSTADT values share one label, WHITE and UNDEFINED yield "Keine", and VIOLET, for
     * example, gives "Party".
     */
    public static String getCategoryName(Target t){
        Category cat = t.getCategory();
        String catName = (cat==Category.BLUE) ?  "Shopping"  : (cat==Category.LIGHTBLUE) ? "Urlaubsort" :
                (cat==Category.DARKBLUE) ? "Meeting Point" : (cat==Category.RED) ? "Lieblingsort" :
                        (cat==Category.GREEN) ? "Gastronomie" : (cat==Category.DARKGREEN) ? "Unterkunft" : (cat==Category.VIOLET) ? "Party" :
                                (cat==Category.ORANGE) ? "Attraktion" : (cat==Category.YELLOW) ? "Objekt" : (cat==Category.PROINNERSTADT) ? "Pro Innerstadt" :
                                        (cat==Category.PROINNERSTADTVIOLETT) ? "Pro Innerstadt" : (cat==Category.PROINNERSTADTBLAU) ? "Pro Innerstadt" : "Keine";
        return catName;
    }

    /**
     * Wire code of this target's category through getStringFromCategory, e.g. DARKGREEN gives
     * "darkgreen" and an UNDEFINED category gives "white".
     */
    public String getCategoryAsString(){
        getCategory();
        return Category.getStringFromCategory(getCategory());
    }

    /**
     * Drawable for the category of the passed target t, not of this instance; VIOLET maps to
     * cat_party_off, YELLOW to cat_arcontent, and WHITE or UNDEFINED fall back to map_ghost_icon.
     */
    public int getCategoryImageBitmapId(Target t){
        int imageId = (t.getCategory() == Category.RED) ? R.drawable.cat_lieblingsort :
                (t.getCategory() == Category.VIOLET) ? R.drawable.cat_party_off :
                        (t.getCategory() == Category.ORANGE) ? R.drawable.cat_attraktion :
                                (t.getCategory() == Category.DARKBLUE) ? R.drawable.cat_meetingpoint :
                                        (t.getCategory() == Category.LIGHTBLUE) ? R.drawable.cat_urlaubsort :
                                                (t.getCategory() == Category.BLUE) ? R.drawable.cat_shopping :
                                                        (t.getCategory() == Category.GREEN) ? R.drawable.cat_gastronomie :
                                                                (t.getCategory() == Category.DARKGREEN) ? R.drawable.cat_unterkunft :
                                                                        (t.getCategory() == Category.YELLOW) ? R.drawable.cat_arcontent :
                                                                                (t.getCategory() == Category.PROINNERSTADT) ? R.drawable.cat_proinnerstadt :
                                                                                        (t.getCategory() == Category.PROINNERSTADTVIOLETT) ? R.drawable.cat_proinnerstadt_violett :
                                                                                                (t.getCategory() == Category.PROINNERSTADTBLAU) ? R.drawable.cat_proinnerstadt_blau:
                                                                                                        R.drawable.map_ghost_icon;

        return imageId;
    }

    /**
     * Load state of a target: the JSON constructor sets COMPLETE after a full parse, and LOADING
     * is left for callers to set through setStatus.
     */
    public enum Status {
        COMPLETE, LOADING, UNDEFINED
    }

    /**
     * Starts UNDEFINED, so a target made by the empty or id constructor, or one whose JSON parse
     * failed, reports UNDEFINED until a caller sets it.
     */
    private Status status = Status.UNDEFINED;

    private String id;

    private User creator;

    private String title;
    private String headline;
    private String description;

    private double lat;
    private double lon;
    private double alt;

    private Type type;
    /**
     * Both default to UNDEFINED until set or parsed; the JSON path can turn category into WHITE
     * but never into UNDEFINED.
     */
    private Category category = Category.UNDEFINED;
    private MediaType mediaType = MediaType.UNDEFINED;
    private String mediaId;

    private String imageUrl;
    private String imageId;

    private String modelName3d;

    private boolean alert;
    private boolean published;

    private Calendar lastEdited;
    private Calendar timestamp;

    /**
     * Counters read once from the JSON; there are no setters, so they change only by building a
     * new Target.
     */
    private long numLikes;
    private long numFavorizers;
    private long numComments;
    private long numViews;

    private double distance;

    private boolean liked;
    private boolean favorized;
    private boolean viewed;

    /**
     * Transient, so a deserialized Target holds a null bitmap and the image has to be set again
     * through setImageBitmap.
     */
    private transient Bitmap imageBitmap;

    // constructors
    public Target() {}

    public Target(String id) {
        this.id = id;
    }

    /**
     * Reads keys in a fixed order. The first missing or mistyped required key throws, and the
     * catch only logs it. Fields read before that point stay filled, every later one keeps its
     * default, and status stays UNDEFINED.
     */
    public Target(JSONObject jo) {
        try {
            id = jo.getString(JSON_ID);
            // The creator starts as a User holding just the UserId; its name comes from the
            // separate Creator key, and no other user field is filled.
            creator = new User(jo.getString(JSON_USER_ID));
            creator.setUserName(jo.getString(JSON_CREATOR));
            title = jo.getString(JSON_TITLE);
            headline = jo.getString(JSON_HEADLINE);
            description = jo.getString(JSON_DESC);
            lat = jo.getDouble(JSON_LAT);
            lon = jo.getDouble(JSON_LON);
            alt = jo.getDouble(JSON_ALT);
            // Type, category and media type are parsed from codes, so an unknown code does not
            // throw but yields that enum's fallback value.
            type = Type.fromString(jo.getString(JSON_TYPE));
            mediaId = jo.getString(JSON_MEDIA_ID);
            alert = jo.getBoolean(JSON_ALERT);
            String time = jo.getString(JSON_LAST_EDITED);
            lastEdited = DateHelper.calendarFromString(time);
            time = jo.getString(JSON_TIMESTAMP);
            timestamp = DateHelper.calendarFromString(time);
            numLikes = jo.getLong(JSON_NUM_LIKES);
            numFavorizers = jo.getLong(JSON_NUM_FAVORIZERS);
            numComments = jo.getLong("NumComments");
            numViews = jo.getLong(JSON_NUM_VIEWS);
            published = jo.getBoolean(JSON_PUBLISHED);
            category = Category.fromString(jo.getString(JSON_CATEGORY));
            mediaType = MediaType.fromString(jo.getString(JSON_MEDIA_TYPE));
            modelName3d = jo.getString(JSON_MODEL_NAME_3D);
            // Inner try keeps a missing or non-numeric Distance from aborting the whole parse; the
            // distance then falls back to 0.
            try {
                distance = jo.getDouble(JSON_DIST);
            } catch (JSONException e) {
                distance = 0;
            }
            liked = jo.getBoolean("Liked");
            favorized = jo.getBoolean("Favorized");
            viewed =  jo.getBoolean("Viewed");
            // Reached only when every required key parsed, so COMPLETE marks a fully filled
            // target.
            status = Status.COMPLETE;
        } catch (JSONException e) {
            Log.d(getClass().getSimpleName(), "Error creating Target from json. JSON: " + jo.toString() + ", error: " + e.getMessage());
        }
    }

    // member getters AND setters

    public void setStatus(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public User getCreator() {
        return creator;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHeadline() {
        return headline;
    }

    public String getDescription() {
        return description;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Built from the id on each call, and the imageUrl field is not consulted; with a null id the
     * path contains the text null.
     */
    public String getImageUrl() {
        return "https://api.example/targets/" + getId() + "/image";
    }

    public String getMediaUrl() {
        return "http://api.example/targets/" + getId() + "/media";
    }

    /**
     * Both media links are keyed by mediaId instead of id, the video one adding an .mp4 suffix.
     */
    public String getBLOBImageUrl() {
        return  "https://media.example/multimediaobjects/" + getMediaId();
    }

    public String getBLOBVideoUrl() {
        return  "https://media.example/multimediaobjects/" + getMediaId() + ".mp4";
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public double getAlt() {
        return alt;
    }

    public Type getType() {
        return type;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getMediaId() {
        return mediaId;
    }

    public boolean isAlert() {
        return alert;
    }

    public Calendar getLastEdited() {
        return lastEdited;
    }

    public Calendar getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Calendar timestamp) {
        this.timestamp = timestamp;
    }

    public String getImageId() {
        return imageId;
    }

    public long getNumLikes() {
        return  numLikes;
    }

    public long getNumFavorizers() {
        return  numFavorizers;
    }

    public long getNumComments() {
        return  numComments;
    }

    public long getNumViews() { return numViews;
    }

    public double getDistance() {
        return  distance;
    }

    public boolean isLiked() { return liked; }

    public boolean isFavorized() { return favorized; }

    public boolean isViewed() { return viewed; }

    public Bitmap getImageBitmap () {
        return imageBitmap;
    }

    public boolean isPublished() { return  published; }

    /**
     * Boolean as the lowercase text "true" or "false".
     */
    public String getPublishedAsString() { return  published ? "true" : "false"; }

    public void setPublished(boolean published) { this.published = published; }

    public Category getCategory() {
        return category;
    }

    // member setters

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * String overload parses through Type.fromString, so an unknown code stores UNDEFINED rather
     * than failing.
     */
    public void setType(String type) {
        this.type = Type.fromString(type);
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setAlt(double alt) {
        this.alt = alt;
    }

    /**
     * Copies latitude, longitude and altitude from the fix; Android reports altitude 0.0 for a fix
     * without one, and that value is stored as is.
     */
    public void setLocation(Location location) {
        setLat(location.getLatitude());
        setLon(location.getLongitude());
        setAlt(location.getAltitude());
    }

    public String getModelName3d() {
        return modelName3d;
    }

    public void setModelName3d(String modelName3d) {
        this.modelName3d = modelName3d;
    }

    /**
     * Prefixes any key with "Target", e.g. jsonExt(JSON_TITLE) gives "TargetTitle"; unlike
     * User.jsonExt it makes no exception for any key.
     */
    public static String jsonExt(String key) {
        return PREFIX + key;
    }
}
