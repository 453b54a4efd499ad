/*
 * Lists the annotation shapes and the JSON labels that select them. getByLabel matches labels
 * exactly and case-sensitively, returning null for an unknown or null label. ELLIPSE accepts two
 * spellings.
 */
package com.ixrivan.imaiosecaseviewerandroid.annotation;

public enum AnnotationType {
    ARROW(new String[]{"arrow"}),
    RECTANGLE(new String[]{"rectangle"}),
    ELLIPSE(new String[]{"ellipsis", "ellipse"});

    private String[] labels;

    AnnotationType(final String[] labels){
        this.labels = labels;
    }

    public static AnnotationType getByLabel(String label) {
        for(AnnotationType e: values()){
            for (String name : e.labels) {
                if (name.equals(label)) {
                    return e;
                }
            }
        }
        return null;
    }

}
