package com.symebex.bilimland.utils.enums;

/**
 * Interface languages; the key is the locale code.
 */
public enum LangEnum {
    KAZAKH("kk"),
    RUSSIAN("ru");

    private final String constantKey;

    LangEnum(String constantKey) {
        this.constantKey = constantKey;
    }

    public String getConstantKey() {
        return constantKey;
    }
}
