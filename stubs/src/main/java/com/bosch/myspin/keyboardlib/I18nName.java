// Stands in for the cloud client library's localized text struct (cloud client core).
package com.bosch.myspin.keyboardlib;

import java.util.Objects;

/**
 * A text in one language, optionally of a language variant.
 */
public class I18nName {

    private final String code;
    private final String text;
    private String variant;

    public I18nName(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getLanguage() {
        return code;
    }

    public String getText() {
        return text;
    }

    public String getVariant() {
        return variant;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof I18nName)) {
            return false;
        }
        I18nName other = (I18nName) o;
        return Objects.equals(code, other.code) && Objects.equals(text, other.text)
                && Objects.equals(variant, other.variant);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, text, variant);
    }
}
