/*
 * Serves a small document tree for tests that pick a font folder. A children query on a parent
 * document lists that parent's entries, and any other query returns one row for the id found in
 * the URI. The row columns are derived from the document id alone. Opening any document returns
 * the same bundled font, so every listed .otf reads as a valid font.
 */
package com.selvidex.ap15;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The phone's documents provider for a folder the user picks: "fonts" holds Card.otf and an
 * "Android" folder that holds Hidden.otf.
 */
public class FontFolderProvider extends ContentProvider {
    /**
     * Tree and document URIs addressed to this provider carry this authority.
     */
    public static final String AUTHORITY = "com.example.documents";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The columns follow whatever projection the caller asks for, so the row layout matches
        // the request rather than a fixed schema.
        MatrixCursor cursor = new MatrixCursor(projection);
        String id = uri.getLastPathSegment();
        if (id.equals("children")) {
            String parent = uri.getPathSegments().get(3);
            if (parent.equals("fonts")) {
                addRow(cursor, projection, "fonts/Card.otf");
                addRow(cursor, projection, "fonts/Android");
            } else if (parent.equals("fonts/Android")) {
                addRow(cursor, projection, "fonts/Android/Hidden.otf");
            }
        } else {
            // Any non-children URI is treated as a lookup of one document and answered with a row
            // for its last segment, whether or not that id is in the tree.
            addRow(cursor, projection, id);
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, String[] projection, String id) {
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // Only ids ending in .otf count as files. "fonts/Android" gets the directory MIME
            // type, which is what lets a folder walk descend into it. The display name is the text
            // after the last slash, for example Hidden.otf. Every other requested column gets 0.
            if (projection[i].equals(Document.COLUMN_DOCUMENT_ID)) row[i] = id;
            else if (projection[i].equals(Document.COLUMN_MIME_TYPE)) row[i] = id.endsWith(".otf") ? "font/otf" : Document.MIME_TYPE_DIR;
            else if (projection[i].equals(Document.COLUMN_DISPLAY_NAME)) row[i] = id.substring(id.lastIndexOf('/') + 1);
            else row[i] = 0;
        }
        cursor.addRow(row);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The URI and the mode are ignored: every document opens read-only as the same asset font,
        // with the path resolved from the directory the tests run in.
        return ParcelFileDescriptor.open(new File("src/main/assets/fonts/texgyreadventor-bold.otf"), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
