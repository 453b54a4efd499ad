package com.ixrivan.qevlar.Model.Structure;

/**
 * A label that can be dropped into a gap of a fill-in question, placed by propositionOrder.
 */
public class PropositionFillIn {

    private int id;
    private int propositionOrder;
    private boolean isCorrect;
    private String value;

    public PropositionFillIn(int id, int propositionOrder, boolean isCorrect, String value) {
        this.id = id;
        this.propositionOrder = propositionOrder;
        this.isCorrect = isCorrect;
        this.value = value;
    }

    public int getPropositionOrder() {
        return propositionOrder;
    }

    public String getValue() {
        return value;
    }
}
