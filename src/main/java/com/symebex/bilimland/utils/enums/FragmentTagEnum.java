package com.symebex.bilimland.utils.enums;

/**
 * Tags of the main screen's pages and of their back stack entries.
 */
public enum FragmentTagEnum {
    CoursesFragment("CoursesFragment"),
    HistoryFragment("HistoryFragment"),
    ProfileFragment("ProfileFragment");

    private final String constantKey;

    FragmentTagEnum(String constantKey) {
        this.constantKey = constantKey;
    }

    public String getConstantKey() {
        return constantKey;
    }
}
