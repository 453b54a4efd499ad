package com.ixrivan.imaiosecaseviewerandroid;

import java.io.Serializable;

/**
 * <p>
 *    Classe primaire permettant de définir l'association zip/sha512/résumé
 * </p>
 * <ul>
 *     <li>zipFile : l'archive zip</li>
 *     <li>sha512Name : optionnel, correspond au nom de fichier de l'archive zip au format sha512</li>
 *     <li>annotation : optionnel, résumé de l'examen</li>
 * </ul>
 */
public class ViewerEntry implements Serializable {

    /**
     * Serializable so that a list of entries can travel in the fragment's argument Bundle. Every
     * field must stay serializable.
     */
    public String zipFile;
    public String sha512Name;
    public String annotation;

    /**
     * sha512Name and annotation stay null.
     */
    public ViewerEntry(String zipFile) {
        this.zipFile = zipFile;
    }

    public ViewerEntry(String zipFile, String sha512Name, String annotation) {
        this.zipFile = zipFile;
        this.sha512Name = sha512Name;
        this.annotation = annotation;
    }
}
