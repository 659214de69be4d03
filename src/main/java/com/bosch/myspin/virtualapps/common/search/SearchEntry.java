package com.bosch.myspin.virtualapps.common.search;

import com.bosch.myspin.keyboardlib.CellCoordinates;

public class SearchEntry {

  private String text;

  public SearchEntry(String text) {
    this.text = text;
  }

  long getStableId() {
    // Wraps on int overflow; equal texts always give equal ids.
    return hashCode();
  }

  public String getText() {
    return text;
  }

  /**
   * Deserializes a string as {@link SearchEntry}.<br/>
   * The string has to be of the following format:<br/>
   * &lt;index&gt;;&lt;searchString&gt;
   *
   * @param entryString the serialized entry
   * @return the index paired with the restored entry
   */
  static CellCoordinates<Integer, SearchEntry> parseEntry(String entryString) {
    String[] split = entryString.split(";");
    // split drops trailing empty strings, so "3;" has one part and is rejected like any input
    // without exactly one separator.
    if (split.length != 2) {
      throw new IllegalArgumentException("The storage string has to be of the following format:" +
          "<searchString> - but input is: " + entryString);
    }
    // A non-numeric index throws NumberFormatException, which is also an IllegalArgumentException.
    int i = Integer.parseInt(split[0]);
    // Reverses the escaping done in serialize, turning "/~" back into ";".
    SearchEntry label = new SearchEntry(split[1].replaceAll("/~", ";"));
    return new CellCoordinates<>(i, label);
  }

  /**
   * Serializes this SearchEntry as string representation.<br/>
   * The string is of the following format:<br/>
   * &lt;index&gt;;&lt;searchString&gt;
   *
   * @return The string representation of this object
   */
  String serialize(int i) {
    StringBuilder stringBuilder = new StringBuilder();
    // A null text yields an empty string, which parseEntry rejects.
    if (text != null) {
      stringBuilder.append(i)
          .append(";")
          .append(text.replaceAll(";", "/~"));
    }
    return stringBuilder.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SearchEntry that = (SearchEntry) o;
    // Equality and hashing depend only on the text; the index is not part of the entry.
    return text.equals(that.text);
  }

  @Override
  public int hashCode() {
    return 31 * text.hashCode();
  }
}
