/*
 * Plain value holder that pairs a proposition id with a float value and an integer expert choice,
 * under its own id. Its only constructor takes explicit values and nothing here parses or checks
 * them, so any range rules must be kept by callers.
 */
package com.ixrivan.qevlar.Model.Structure;

public class PropositionTcs {

    private int id;
    private int propositionId;
    private float value;
    private int expertChoice;

    public PropositionTcs(int id, int propositionId, float value, int expertChoice) {
        this.id = id;
        this.propositionId = propositionId;
        this.value = value;
        this.expertChoice = expertChoice;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPropositionId() {
        return propositionId;
    }

    public void setPropositionId(int propositionId) {
        this.propositionId = propositionId;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public int getExpertChoice() {
        return expertChoice;
    }

    public void setExpertChoice(int expertChoice) {
        this.expertChoice = expertChoice;
    }

}
