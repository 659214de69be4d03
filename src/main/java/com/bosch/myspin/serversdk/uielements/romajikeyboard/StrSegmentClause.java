/*
 * Parcelable result segment used in convert replies. writeToParcel and CREATOR must stay in step,
 * writing and reading the string, from and to, then an optional WnnWord, in that order.
 */
package com.bosch.myspin.serversdk.uielements.romajikeyboard;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A segment of the converted string: its text, its start and end positions in the input and the
 * word (clause) it was converted to.
 */
public class StrSegmentClause implements Parcelable {

    public static final Creator<StrSegmentClause> CREATOR = new Creator<StrSegmentClause>() {
        @Override
        public StrSegmentClause createFromParcel(Parcel source) {
            String string = source.readString();
            int from = source.readInt();
            int to = source.readInt();
            // Reads the presence flag first; only a nonzero flag lets WnnWord's CREATOR consume
            // the following bytes.
            WnnWord clause = source.readInt() != 0 ? WnnWord.CREATOR.createFromParcel(source) : null;
            return new StrSegmentClause(string, from, to, clause);
        }

        @Override
        public StrSegmentClause[] newArray(int size) {
            return new StrSegmentClause[size];
        }
    };

    /** Text of the segment */
    public String string;

    /** Start position in the input */
    public int from;

    /** End position in the input */
    public int to;

    /** The word the segment was converted to */
    public WnnWord clause;

    public StrSegmentClause(String string, int from, int to, WnnWord clause) {
        this.string = string;
        this.from = from;
        this.to = to;
        this.clause = clause;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(string);
        dest.writeInt(from);
        dest.writeInt(to);
        // A null clause is written as a single 0 so the reader knows not to parse a WnnWord;
        // otherwise 1 is written and the word's own fields follow.
        if (clause != null) {
            dest.writeInt(1);
            // flags are passed on unchanged to the nested write.
            clause.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
    }
}
