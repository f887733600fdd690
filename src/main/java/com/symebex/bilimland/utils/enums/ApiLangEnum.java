package com.symebex.bilimland.utils.enums;

/**
 * Languages sent to the API in the X-Localization header.
 */
public enum ApiLangEnum {
    KAZAKH("kk"),
    RUSSIAN("ru");

    private final String constantKey;

    ApiLangEnum(String constantKey) {
        this.constantKey = constantKey;
    }

    public String getConstantKey() {
        return constantKey;
    }
}
