/*
 * WnnWord holds one dictionary word: its candidate text, stroke, id, frequency, attribute, a
 * WnnPOS part-of-speech value and a QWERTY pseudo-candidate flag. It can travel through an Android
 * Parcel. Every convenience constructor funnels into the six-argument constructor, filling unset
 * numbers with 0 and unset part of speech with a fresh WnnPOS. writeToParcel and
 * CREATOR.createFromParcel must keep the same field order, because a Parcel is read back strictly
 * in the sequence it was written.
 */
package com.bosch.myspin.serversdk.uielements.romajikeyboard;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class of a word
 */
public class WnnWord implements Parcelable {
    /** Candidate string that is displayed */
    public String candidate;

    /** Query string (reading, in the case of Japanese) */
    public String stroke;

    /** ID of the word in the dictionary */
    public int    id;

    /** Frequency of use */
    public int    frequency;

    /** Part of speech data */
    public WnnPOS partOfSpeech;

    /** Attribute of the word */
    public int    attribute;

    /** Whether this word is a QWERTY pseudo-candidate. */
    public boolean isQWERTYPseudoCandidate;

    public static final Creator<WnnWord> CREATOR = new Parcelable.Creator<WnnWord>() {

        /**
         * create word from parcel
         * */
        public WnnWord createFromParcel(Parcel source) {
            // read data from parcel and populate word
            WnnWord w = new WnnWord();
            // The reads mirror writeToParcel exactly: id, candidate, stroke, two part-of-speech
            // ints, frequency, attribute, then the flag.
            w.id = source.readInt();
            w.candidate = source.readString();
            w.stroke = source.readString();
            // Java evaluates arguments left to right, so the first int read (written from left)
            // becomes the first constructor argument and the second (written from right) the
            // second.
            w.partOfSpeech = new WnnPOS(source.readInt(), source.readInt());
            w.frequency = source.readInt();
            w.attribute = source.readInt();
            // The flag travels as an int, and only the value 1 restores true; any other value
            // gives false.
            w.isQWERTYPseudoCandidate = (source.readInt() == 1) ? true : false;
            return w;
        }

        public WnnWord[] newArray(int size) {
            return new WnnWord[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /** Creates an empty word */
    public WnnWord() {
        // An empty word has empty strings rather than null, and a fresh WnnPOS, so writeToParcel
        // can run on it without further setup.
        this(0, "", "", new WnnPOS(), 0, 0);
    }

    public WnnWord(final String candidate, final String stroke) {
        this(0, candidate, stroke, new WnnPOS(), 0, 0);
    }

    public WnnWord(final String candidate, final String stroke, final int frequency) {
        this(0, candidate, stroke, new WnnPOS(), frequency, 0);
    }

    public WnnWord(final String candidate, final String stroke, final WnnPOS partOfSpeech) {
        this(0, candidate, stroke, partOfSpeech, 0, 0);
    }

    public WnnWord(final String candidate, final String stroke, final WnnPOS partOfSpeech, final int frequency) {
        this(0, candidate, stroke, partOfSpeech, frequency, 0);
    }

    public WnnWord(final int id, final String candidate, final String stroke, final WnnPOS partOfSpeech, final int frequency) {
        this(id, candidate, stroke, partOfSpeech, frequency, 0);
    }

    /**
     * isQWERTYPseudoCandidate always starts false here and in the seven-argument constructor;
     * callers set the public field afterwards.
     */
    public WnnWord(final int id, final String candidate, final String stroke, final WnnPOS partOfSpeech, final int frequency, final int attribute) {
        this.id = id;
        this.candidate = candidate;
        this.stroke = stroke;
        this.frequency = frequency;
        this.partOfSpeech = partOfSpeech;

        this.attribute = attribute;
        this.isQWERTYPseudoCandidate = false;
    }

    /**
     * Builds the part of speech from its two ints directly, in the same pair layout the parcel
     * uses.
     */
    public WnnWord(final int id, final String candidate, final String stroke, final int pos1, final int pos2, final int frequency, final int attribute) {
        this.id = id;
        this.candidate = candidate;
        this.stroke = stroke;
        this.frequency = frequency;
        this.partOfSpeech = new WnnPOS(pos1, pos2);

        this.attribute = attribute;
        this.isQWERTYPseudoCandidate = false;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.candidate);
        dest.writeString(this.stroke);
        // partOfSpeech must be non-null when writing, since its left and right fields are read
        // directly.
        dest.writeInt(this.partOfSpeech.left);
        dest.writeInt(this.partOfSpeech.right);
        dest.writeInt(this.frequency);
        dest.writeInt(this.attribute);
        dest.writeInt((this.isQWERTYPseudoCandidate == true) ? 1 : 0);
    }
}
