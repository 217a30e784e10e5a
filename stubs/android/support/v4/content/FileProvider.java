// Stand-in for the Android support library's FileProvider: getUriForFile gives a content:// Uri
// under the given authority, whose path is the file's absolute path.
package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        // No configured paths are read and no file is refused, unlike the library.
        return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
    }
}
