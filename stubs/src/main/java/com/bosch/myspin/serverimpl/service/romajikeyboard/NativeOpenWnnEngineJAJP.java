// Stands in for the native Japanese conversion engine (library jni_romajiime, loaded by RomajiDecoderService).
package com.bosch.myspin.serverimpl.service.romajikeyboard;

import com.bosch.myspin.serversdk.uielements.romajikeyboard.StrSegmentClause;
import com.bosch.myspin.serversdk.uielements.romajikeyboard.WnnWord;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Plain stand-in for the native Japanese conversion engine (library jni_romajiime), which cannot
 * be had: it has no dictionary, so every reading is its own only candidate and a conversion keeps
 * each segment as it is. The methods keep the engine's contract (predict, convert, then the
 * candidates one by one through getNextCandidate).
 */
public class NativeOpenWnnEngineJAJP {

    private final LinkedList<WnnWord> candidates = new LinkedList<>();
    private List<StrSegmentClause> clauses = new ArrayList<>();
    private boolean opened;

    public synchronized void open() {
        opened = true;
    }

    /**
     * Clears the state of the engine; the dictionary type is not used by the stand-in.
     */
    public synchronized void init(int dictionaryType) {
        candidates.clear();
        clauses = new ArrayList<>();
    }

    public synchronized void close() {
        init(0);
        opened = false;
    }

    /**
     * Prepares the prediction candidates of the reading: the text before the cursor without the
     * last lengthToRemove characters, followed by the part right of the cursor.
     *
     * @return true if there is a candidate
     */
    public synchronized boolean predict(String prevStr, String rightHandPart, int lengthToRemove, int composingStatus) {
        candidates.clear();
        if (!opened) {
            return false;
        }
        String before = prevStr == null ? "" : prevStr;
        before = before.substring(0, Math.max(0, before.length() - Math.max(0, lengthToRemove)));
        String reading = before + (rightHandPart == null ? "" : rightHandPart);
        if (reading.isEmpty()) {
            return false;
        }
        candidates.add(new WnnWord(reading, reading));
        return true;
    }

    /**
     * Converts the segments into clauses, one per segment, and prepares the candidates of the
     * first clause.
     */
    public synchronized List<StrSegmentClause> convert(String[] prevStr, String[] segments, int length) {
        clauses = new ArrayList<>();
        candidates.clear();
        if (!opened || segments == null) {
            return clauses;
        }
        int position = 0;
        for (int i = 0; i < segments.length && i < Math.max(length, 0); i++) {
            String segment = segments[i] == null ? "" : segments[i];
            clauses.add(new StrSegmentClause(segment, position, position + segment.length() - 1,
                    new WnnWord(segment, segment)));
            position += segment.length();
        }
        makeCandidateListOf(0);
        return clauses;
    }

    /**
     * Returns the next candidate, or null when there is none left.
     */
    public synchronized WnnWord getNextCandidate() {
        return candidates.poll();
    }

    /**
     * Prepares the candidates of the clause at the given position of the last conversion.
     */
    public synchronized void makeCandidateListOf(int clausePosition) {
        candidates.clear();
        if (clausePosition >= 0 && clausePosition < clauses.size()) {
            candidates.add(clauses.get(clausePosition).clause);
        }
    }
}
