/*
 * Reacts to download-complete broadcasts for the one update download recorded by the downloader.
 * On success it opens the system package installer for the file; otherwise it shows a message.
 */
package com.obberex.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

public class ApkDownloadReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent){
        if(!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
        // expectedDownload returns -1 when nothing was recorded, and the id<0 check rejects that
        // case.
        long id=intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1L); long expected=ApkUpdateDownloader.expectedDownload(context);
        if(id<0||id!=expected) return; DownloadManager manager=(DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE); if(manager==null) return;
        // The cursor is closed before continuing. A missing row stops silently, and any status
        // other than successful shows a retry message.
        try(Cursor cursor=manager.query(new DownloadManager.Query().setFilterById(id))){ if(!cursor.moveToFirst()) return; int status=cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)); if(status!=DownloadManager.STATUS_SUCCESSFUL){Toast.makeText(context,"A atualização não foi concluída. Tente novamente.",Toast.LENGTH_LONG).show();return;} }
        Uri uri=manager.getUriForDownloadedFile(id); if(uri==null) return;
        Intent install=new Intent(Intent.ACTION_VIEW).setDataAndType(uri,"application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // If no activity can handle the install intent, the user is pointed to the download
        // notification instead.
        try{context.startActivity(install);} catch(Exception e){Toast.makeText(context,"Download concluído. Toque na notificação de download para instalar.",Toast.LENGTH_LONG).show();}
    }
}
