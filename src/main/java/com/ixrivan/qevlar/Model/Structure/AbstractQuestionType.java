/*
 * Integer codes for question types, held as constants in an abstract class; the values are
 * distinct but not consecutive.
 */
package com.ixrivan.qevlar.Model.Structure;

public abstract class AbstractQuestionType {

    public static final int QUESTION_MULTIPLE_ANSWER = 112;

    public static final int QUESTION_FREE_TEXT = 114;

    public static final int QUESTION_SINGLE_ANSWER = 116;

    public static final int QUESTION_FILL_IN = 117;

    public static final int QUESTION_TCS_INFO = 137;

}
