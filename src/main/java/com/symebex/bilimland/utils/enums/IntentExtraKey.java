/*
 * Gives each intent extra and fragment argument one shared key string through getConstantKey, so
 * the code that writes it and the code that reads it use the same name.
 */
package com.symebex.bilimland.utils.enums;

/**
 * Keys of intent extras and fragment arguments.
 */
public enum IntentExtraKey {
    STATUS("status"),
    INDEX("index"),
    TITLE("title"),
    LESSON_ID("lessonId"),
    CATEGORY_NAME("categoryName");

    private final String constantKey;

    IntentExtraKey(String constantKey) {
        this.constantKey = constantKey;
    }

    public String getConstantKey() {
        return constantKey;
    }
}
