/*
 * Enumerations of the input options for profile questions: entry and selection count, keyboard
 * type, and date or date-time.
 */
package com.alsator.p865.globals;

/**
 * The kinds of profile questions.
 */
public class Questions {
    public enum inputTypes {
        Single,
        Multi
    }

    public enum selectTypes {
        Single,
        Multi
    }

    public enum keyboardTypes {
        Default,
        Numbers,
        Mail,
        Phone
    }

    public enum dateTimeTypes {
        Date,
        DateTime
    }
}
