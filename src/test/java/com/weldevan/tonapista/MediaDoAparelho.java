/*
 * A ContentProvider in the role of the device's media store. insert appends the next numeric id to
 * the Uri it is given, and openFile maps that id to a file in the cache directory, creating it
 * when absent. call answers in the EXTRA_STREAM slot with a fresh Uri under EXTERNAL_CONTENT_URI,
 * numbered like insert. query returns null, update reports one row, delete reports none, and every
 * type is image/jpeg.
 */
package com.weldevan.tonapista;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/** Stand-in for the device's media store (the host's part): keeps each inserted image in a file. */
public class MediaDoAparelho extends ContentProvider {

    /**
     * Next id to hand out. It starts at 1 and only grows, so no two inserts on one instance share
     * an id.
     */
    private long proximo = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, proximo++);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file name comes from the Uri's last segment, so a Uri ending in 7 opens media_7 in
        // the cache directory. MODE_CREATE lets even a read-mode open succeed on a file no write
        // has made yet.
        File arquivo = new File(getContext().getCacheDir(), "media_" + uri.getLastPathSegment());
        return ParcelFileDescriptor.open(arquivo, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
    }

    /** The scan of a file that an intent hands to another app: its media Uri. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle resposta = new Bundle();
        resposta.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null));
        return resposta;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }
}
