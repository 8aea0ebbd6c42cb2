/*
 * Represents one search result that comes from one of three sources: a PSLocation, a bare
 * coordinate, or a Places autocomplete prediction. sourceType tells the two kinds apart. Which
 * other field is set depends on the constructor: location, latLng, or placeId. A prediction-built
 * result has no coordinates until setLatLng is called.
 */
package com.quaderix.nissanleaf.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompletePrediction;

public class SearchResult implements Parcelable {

    /**
     * Distinct tags compared against getSourceType(). Both coordinate and prediction results use
     * TYPE_GEOLOCATION.
     */
    public static final int TYPE_PSLOCATION = 1015, TYPE_GEOLOCATION = 1016;

    private int sourceType;
    private String title, line2;
    private LatLng latLng;
    private PSLocation location;
    private String placeId;

    /**
     * Shared base constructor. The public constructors then fill in their source-specific field.
     */
    private SearchResult(int type, String title, String line2) {
        sourceType = type;
        this.title = title;
        this.line2 = line2;
    }

    public PSLocation getLocation() {
        return location;
    }

    public int getSourceType() {
        return sourceType;
    }

    /**
     * Swaps each newline for a bare comma, so "A\nB" becomes "A,B" with no space. title must be
     * non-null.
     */
    public String getSingleLineTitle() {
        return title.replace('\n', ',');
    }

    public String getLine2() {
        return line2;
    }

    /**
     * The only setter, which lets coordinates be attached to results such as prediction-built ones
     * that start without them.
     */
    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable accepts null, so unset location or latLng fields round-trip as null. The
        // order must match the Parcel constructor.
        dest.writeInt(sourceType);
        dest.writeString(title);
        dest.writeString(line2);
        dest.writeParcelable(location, flags);
        dest.writeString(placeId);
        dest.writeParcelable(latLng, flags);
    }

    public SearchResult(PSLocation location, String title, String line2) {
        this(TYPE_PSLOCATION, title, line2);
        this.location = location;
    }

    public SearchResult(LatLng latLng, String title, String line2) {
        this(TYPE_GEOLOCATION, title, line2);
        this.latLng = latLng;
    }

    public SearchResult(AutocompletePrediction p) {
        // Passing null as the style gives the prediction's plain primary and secondary text
        // without span styling.
        this(TYPE_GEOLOCATION, p.getPrimaryText(null).toString(), p.getSecondaryText(null).toString());
        placeId = p.getPlaceId();
    }

    protected SearchResult(Parcel in) {
        sourceType = in.readInt();
        title = in.readString();
        line2 = in.readString();
        // Class loaders are supplied so the nested Parcelable types can be resolved when reading.
        location = in.readParcelable(PSLocation.class.getClassLoader());
        placeId = in.readString();
        latLng = in.readParcelable(LatLng.class.getClassLoader());
    }

    public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
        @Override
        public SearchResult createFromParcel(Parcel in) {
            return new SearchResult(in);
        }

        @Override
        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };
}
