/*
 * Maps each stored value to its key in Paper's default book. Screens read TOKEN and API_LANGUAGE
 * with defaults and delete TOKEN after a 401.
 */
package com.symebex.bilimland.utils.enums;

/**
 * Keys of the values kept in Paper's default book.
 */
public enum PaperKey {
    FIRST("first"),
    TOKEN("token"),
    LANGUAGE("language"),
    API_LANGUAGE("apiLanguage"),
    SOCIAL("social"),
    SOCIAL_FIRSTNAME("socialFirstName"),
    SOCIAL_LASTNAME("socialLastName");

    private final String constantKey;

    PaperKey(String constantKey) {
        this.constantKey = constantKey;
    }

    public String getConstantKey() {
        return constantKey;
    }
}
