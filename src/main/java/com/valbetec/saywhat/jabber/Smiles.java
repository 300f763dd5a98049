/*
 * Six smiley tokens, each made of its constant's name wrapped in <% and %> markers, shared as
 * plain string constants.
 */
package com.valbetec.saywhat.jabber;

public interface Smiles {
    String BLACK_SMILE = "<%BLACK_SMILE%>";
    String BLACK_HEART = "<%BLACK_HEART%>";
    String BLACK_OK = "<%BLACK_OK%>";
    String BLACK_GLASS = "<%BLACK_GLASS%>";
    String BLACK_CLOCK = "<%BLACK_CLOCK%>";
    String BLACK_EXCLAMATION_POINT = "<%BLACK_EXCLAMATION_POINT%>";
}
