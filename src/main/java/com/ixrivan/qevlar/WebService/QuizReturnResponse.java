package com.ixrivan.qevlar.WebService;

import android.util.Pair;

import com.ixrivan.qevlar.Model.User.Bundle;

import java.util.ArrayList;

/**
 * Result of a bundle list request: the server's bundles on success, or a (title, message) pair on
 * failure, the other one being null. A title of "DISCONNECT" means the session has expired.
 */
public class QuizReturnResponse {
    public final ArrayList<Bundle> bundlesWS;
    public final Pair<String, String> contentDialog;

    public QuizReturnResponse(ArrayList<Bundle> bundlesWS, Pair<String, String> contentDialog) {
        this.bundlesWS = bundlesWS;
        this.contentDialog = contentDialog;
    }
}
