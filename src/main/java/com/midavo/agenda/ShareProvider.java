package com.midavo.agenda;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

// يعطي التطبيقات الأخرى ملفات share/ التي يكتبها Bridge.shareImage قبل API 29، للقراءة فقط،
// بعنوان content://؛ فعنوان file:// لا يُسمح له بمغادرة التطبيق منذ API 24.
public class ShareProvider extends ContentProvider {

  static final String AUTHORITY = "com.midavo.agenda.share";

  /** المجلد الذي يكتب فيه Bridge.shareImage ويقرأ منه هذا المزوّد. */
  static File dir(Context c) { return new File(c.getExternalFilesDir(null), "share"); }

  @Override
  public boolean onCreate() { return true; }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    try {
      return ParcelFileDescriptor.open(Bridge.fileIn(dir(getContext()), uri.getLastPathSegment()),
        ParcelFileDescriptor.MODE_READ_ONLY);
    } catch (java.io.IOException e) { throw new FileNotFoundException(e.getMessage()); }
  }

  @Override
  public String getType(Uri uri) { return URLConnection.guessContentTypeFromName(uri.getLastPathSegment()); }

  @Override
  public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) { return null; }

  @Override
  public Uri insert(Uri uri, ContentValues v) { return null; }

  @Override
  public int delete(Uri uri, String sel, String[] args) { return 0; }

  @Override
  public int update(Uri uri, ContentValues v, String sel, String[] args) { return 0; }
}
