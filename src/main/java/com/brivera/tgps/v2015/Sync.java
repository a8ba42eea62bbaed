/*
 * Runs one Google Drive transfer of either the waypoint file or the tracks, chosen by the static
 * What (0 waypoints, 1 tracks) and Dir (0 upload, 1 download, 2 delete then upload). Control goes
 * from onCreate to PrepareG, which builds and connects the GoogleApiClient, then through
 * onConnected to FindGoogleID, which looks up the remote file by its fixed title and keeps its
 * DriveId in did. Run then dispatches to UploadG, DownloadG or DeleteG. Each Drive step continues
 * in a result callback, and did is the state they share: deletion clears it and an upload that
 * creates a file sets it.
 */
package com.brivera.tgps.v2015;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Query;
import com.brivera.xml.XML;
import com.brivera.xml.XML.XMLElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Sync extends GpsActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * These are static so the transfer can be chosen from outside the activity; DeleteG switches
	 * Dir from 2 to 0 so that the following Run performs the upload.
	 */
	static int What=0;
	static int Dir=0;
	GoogleApiClient mGoogleApiClient=null;
	/**
	 * DriveId of the remote file for the current What, null until FindGoogleID finds one or an
	 * upload creates one; dit keeps that file's modified date from the query.
	 */
	DriveId did=null;
	Date dit=null;
	
	/**
	 * Stores a downloaded document locally. For waypoints, an empty root is ignored, so nothing is
	 * overwritten and the activity stays open; otherwise the document replaces the local waypoints
	 * file and the activity closes. For tracks, the tracks element is written into a fresh
	 * sync.xml under the export root, every track is imported from it, and each is saved below the
	 * tracks root, skipping any track that fails to save.
	 */
	void DownloadComplete(XML x){

		
		if(Dir==1 && What==0){
			if(x.GetRootElement().GetChildrenNum()==0)return;
			String f = Func.GetWaypointsXML(false);
			x.Save(f);
			finish();
		}
		
		if(Dir==1 && What==1){
			String f=Func.GetExportRoot().toString().concat("/sync.xml");
			
			(new File(f)).delete();
			
			XMLElement trk=x.GetRootElement().FindElementZ("tracks", true).Duplicate(null);
			
			XML xx=new XML(f);
			xx.SetRootElement(trk);
			xx.Save(f);
			
			Func.EndProgress();
			
			try {
				ArrayList<TRACK> T = com.brivera.tgps.v2015.ImportExport.ImportAll(f);
				if(T!=null){
					Func.ShowProgress(this,T.size(),getString(R.string.importing),true);
					for(int i=0;i<T.size();i++){
						try {
							TRACK tt = T.get(i);
							// AbsPath is appended to the tracks root by plain concatenation, and
							// the parent folders are created first so SaveTrack can write into
							// subfolders.
							String nf=Func.GetTracksRoot().toString()+tt.AbsPath;
							File fx = new File(nf);
							fx.getParentFile().mkdirs();
							Act_Tracks.SaveTrack(nf, tt, null);
						} catch (Throwable e) {
						}
					}
					Func.EndProgress();
					// The activity closes only when ImportAll returns a list; a null result or a
					// thrown exception leaves it open.
					finish();
				}
			} catch (Throwable e) {
			}
		}
		
	}
	
	
	/**
	 * Dispatches on Dir and What. A download with no did does nothing, because FindGoogleID found
	 * no remote file. Both What values call the same Drive method for delete and download, since
	 * did and GetRemoteFile already depend on What.
	 */
	public void Run(){
		if(Dir==2){
			if(What==0){
				DeleteG();
			}
			if(What==1){
				DeleteG();				
			}
			
			return;
		}		

		if(Dir==1 ){
			if(did!=null){
				if(What==0){
					DownloadG();
				}
				if(What==1){
					DownloadG();				
				}				
			}
			return;
		}

		if(Dir==0 ){
			if(What==0){
				String f = Func.GetWaypointsXML(false);
				UploadG(f);
			}
			if(What==1){
				// A track upload bundles every file under the tracks root into one sync.xml,
				// appending each file's root element under a single tracks element, then uploads
				// that file.
				List<File> s = Func.getListFiles(Func.GetTracksRoot());
				String f=Func.GetExportRoot().toString().concat("/sync.xml");
				
				(new File(f)).delete();
				
				XML xu=new XML(f);
				XMLElement tracks = xu.GetRootElement().FindElementZ("tracks", true);
				
				List<Act_Tracks.TRACKITEM> as = new ArrayList<Act_Tracks.TRACKITEM>(0);
				String CurrentTrackRoot = Func.GetTracksRoot().toString();
				for(File ff:s){
					
					Act_Tracks.TRACKITEM tit=new Act_Tracks.TRACKITEM();
					tit.f=ff.getAbsolutePath();
					tit.Dir=false;
					tit.Checked=false;
					as.add(tit);
				}
				
				final Sync sync=this;
				
				// The bundling runs off the UI thread, and UploadG is posted back to the UI thread
				// after the save. The loop stops early when Func.pdlc is set, in which case only
				// the files added so far are uploaded.
				Thread th= new Thread(new Runnable() {
					@Override
					public void run() {
						Func.EndProgress();
						Func.ShowProgress(sync,as.size(),sync.getString(R.string.exporting),true);
						for(int i=0;i<as.size();i++){
							if(Func.pdlc)break;
							Func.SetProgress(i+1);
							XML X = new XML(as.get(i).f);
							
							String ab=new String(as.get(i).f);
							
							// Stores the path relative to the tracks root when the file lies under
							// it, keeping the leading separator: root /x/Tracks and file
							// /x/Tracks/a/b.gpx give /a/b.gpx. Files elsewhere keep their absolute
							// path.
							if(ab.startsWith(CurrentTrackRoot))ab=ab.substring(CurrentTrackRoot.length());
							
							XMLElement y = X.GetRootElement().Duplicate(tracks);
							y.FindVariableZ("absfilename", true).SetValue(ab);
							tracks.AddElement(y);
						}
						
						xu.Save(f);
						
						sync.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UploadG(f);
							}
						});
						

						Func.EndProgress();

					}

				});
				
				th.start();				
			}
		}
	}

	/**
	 * Each What maps to one fixed title, so every device looks up the same remote file for the
	 * same data; any other What yields an empty title.
	 */
	String GetRemoteFile(){
		String ff="";
		if(What==0){
			ff="tgps3{94511904-AAF9-486B-B758-5F7F35FFB0E0}.xml";
		}
		if(What==1){
			ff="tgps3{94511904-AAF9-486B-B758-5F7F35FFB0E1}.xml";		
		}
		return ff;
	}
	
	/**
	 * Opens the Drive file write-only, prints the whole string into its contents and commits them.
	 * The result is reported by message, and the progress dialog is ended on each path through the
	 * callback.
	 */
	public void SaveRemoteDatabase(final DriveFile df,final String s){
		if(df != null) {
			
			Func.ShowProgress(this,0,getString(R.string.gdrive),true);
			PendingResult<DriveApi.DriveContentsResult> cc = df.open(mGoogleApiClient, DriveFile.MODE_WRITE_ONLY, null);
            final Sync sync=this;
            
			cc.setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
				@Override
				public void onResult(DriveApi.DriveContentsResult result) {
					if (!result.getStatus().isSuccess()) {
						Func.EndProgress();
						Func.Msg(sync,getString(R.string.fail));
					} else {
						try{						
							DriveContents DriveFileContents = result.getDriveContents();
							OutputStream os = DriveFileContents.getOutputStream();
							PrintStream wf = new PrintStream(os);
							wf.print(s);
							os.close();
	
							DriveFileContents.commit(mGoogleApiClient, null);
							
							Func.Msg(sync,getString(R.string.ok));
							Func.EndProgress();
						} catch (Throwable e) { 
							e.printStackTrace(); 
							Func.EndProgress();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Reads and serializes the local file only when the Drive callback fires. With a known did,
	 * the existing remote file is opened once to confirm it is writable and is then rewritten.
	 * Without one, a new file with the fixed title and text/xml type is created in the Drive root,
	 * its id is kept in did, and the content is written into it.
	 */
	void UploadG(final String yFile){
		if(mGoogleApiClient!=null && mGoogleApiClient.isConnected()){
			final String titx= GetRemoteFile();
			final String lfile=new String(yFile);
            final Sync sync=this;
            
			
	    			if(did!=null){
		    			DriveFile df = Drive.DriveApi.getFile(mGoogleApiClient, did);
						if(df!=null) {
							df.open(mGoogleApiClient, DriveFile.MODE_WRITE_ONLY, null).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
								@Override
								public void onResult(DriveApi.DriveContentsResult result) {
									if (!result.getStatus().isSuccess()) {
										Func.Msg(sync,getString(R.string.fail));
									} else {
										XML xx = new XML(lfile);
										SaveRemoteDatabase(df, xx.Serialize());
									}
								}
							});
							
							return;
						}
						// getFile gave nothing for the stored id, so the id is dropped and a new
						// remote file is created below.
						did=null;		    			
	    			}
	    			
	    			
		            
					Drive.DriveApi.newDriveContents(mGoogleApiClient).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
								@Override
								public void onResult(DriveApi.DriveContentsResult result) {
									if (!result.getStatus().isSuccess()) {
										Func.Msg(sync,getString(R.string.fail));
									
									
									} else {
										MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(titx).setMimeType("text/xml").build();
										
										Drive.DriveApi.getRootFolder(mGoogleApiClient).createFile(mGoogleApiClient, changeSet, result.getDriveContents()).setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {
											@Override
											public void onResult(DriveFolder.DriveFileResult result) {
												if (!result.getStatus().isSuccess()) {
													Func.Msg(sync,getString(R.string.fail));
												} else {
													XML xx = new XML(lfile);
													
										    			did = result.getDriveFile().getDriveId();
										    			
														SaveRemoteDatabase(result.getDriveFile(), xx.Serialize());
												}
											}
										});
										
								}
							}
					});

					
		}
		else {
			Func.Msg(this,getString(R.string.fail));
		}		
	}	
	
	/**
	 * Trashes the remote file, then clears did and calls Run again. If Dir is 2 it becomes 0
	 * first, so the rerun uploads a new copy. When there is nothing to trash, a Dir 2 request goes
	 * straight to the upload and other cases report failure.
	 */
	void DeleteG(){
		if(mGoogleApiClient!=null && mGoogleApiClient.isConnected() && did!=null   ){
			DriveFile df = Drive.DriveApi.getFile(mGoogleApiClient, did);
			PendingResult<Status> cc = df.trash(mGoogleApiClient);
			
			cc.setResultCallback(new ResultCallback<Status>() {
			    @Override
			    public void onResult(Status result) {
					if(Dir==2){
						Dir=0;
					}
					did=null;
			    	Run();
			    }
			});
		}
		else {
			if(Dir==2){
				Dir=0;
				did=null;
				Run();
			}
			else
				Func.Msg(this,getString(R.string.fail));
		}		
	}
		
	void DownloadG(){
		if(mGoogleApiClient!=null && mGoogleApiClient.isConnected() && did!=null   ){
			DriveFile df = Drive.DriveApi.getFile(mGoogleApiClient, did);
			
			DriveFile.DownloadProgressListener listener=new DriveFile.DownloadProgressListener() {
				@Override
				public void onProgress(long bytesDownloaded, long bytesExpected) {
					// The percentage is computed in long arithmetic before the cast, so 512 of
					// 2048 bytes gives 25.
					int progress = (int)(100 * bytesDownloaded / bytesExpected);
					Func.SetProgress(progress);
				}
			};
			
			
			Func.ShowProgress(this,100,getString(R.string.gdrive),false);

            final Sync sync=this;
            
			PendingResult<DriveApi.DriveContentsResult> cc = df.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, listener);
			cc.setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
				@Override
				public void onResult(DriveApi.DriveContentsResult result) {
					if( !result.getStatus().isSuccess() ) {
						Func.Msg(sync,getString(R.string.fail));
						Func.EndProgress();
					}
					else {
						try{
							DriveContents DriveFileContents;
							DriveFileContents = result.getDriveContents();
							InputStream is = DriveFileContents.getInputStream();
							
							BufferedReader reader = new BufferedReader(new InputStreamReader(is));
							StringBuilder builder = new StringBuilder();
							String line;
							// readLine drops line terminators, so the document reaches
							// XML.FromString as a single joined line.
							while ( (line = reader.readLine()) != null ) {
									builder.append(line);
							}
							String contentsAsString = builder.toString();
							Func.EndProgress();
	
							XML x= XML.FromString(contentsAsString);
							
							// The read-only contents are discarded rather than committed, which
							// releases them without changing the remote file.
							DriveFileContents.discard(mGoogleApiClient);
							DownloadComplete(x);
							
							Func.Msg(sync,getString(R.string.ok));
						} catch (Throwable e) { e.printStackTrace(); }
					}
				}
			});
		}
		else {
			Func.Msg(this,getString(R.string.fail));
		}		
	}
	
	
	/**
	 * Scans the files the query returns and keeps the first entry that is not trashed, has valid
	 * data and whose title equals GetRemoteFile, ignoring case. Run is called after the scan
	 * whether or not a match was found, so an upload with did still null creates the file.
	 */
	void FindGoogleID(){
		if(mGoogleApiClient!=null ){
			final String yfx=GetRemoteFile();
			
			try {
				Query query = new Query.Builder().build();
				PendingResult<DriveApi.MetadataBufferResult> pr = Drive.DriveApi.query(mGoogleApiClient, query);
	            
		    	pr.setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
		        @Override
		        	public void onResult(DriveApi.MetadataBufferResult result) {
		        		// A failed query has no buffer to read, so nothing is synced.
		        		if (!result.getStatus().isSuccess()) { Func.Msg(Sync.this,getString(R.string.fail)); return; }
		        		int c = result.getMetadataBuffer().getCount();
		        		for(int y=0;y<c;y++){
		        			Metadata mt= result.getMetadataBuffer().get(y);
		        			if(!mt.isTrashed() && mt.isDataValid()){
		        				String ti=mt.getTitle();
		        				if(ti.equalsIgnoreCase(yfx)){
		        					dit=mt.getModifiedDate();
		        					did= mt.getDriveId();
		        					break;
		        				}
		        			}
		        		}
		        		result.getMetadataBuffer().release();
		        		Run();
		        }
		    });
			} catch (Throwable e1) {
			}
		}
	}

	/**
	 * On first use, builds and connects a client that requests the Drive file scope, and the rest
	 * of the flow waits for onConnected. An existing, connected client runs the transfer at once,
	 * while an existing but unconnected one is left alone. Returns true on every path.
	 */
	boolean PrepareG(){
		if(mGoogleApiClient!=null){
			if(mGoogleApiClient.isConnected()){
				Run();
				return true;
			}
		}
		else {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
            .addApi(Drive.API)
            .addScope(Drive.SCOPE_FILE)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build(); 
            
            mGoogleApiClient.connect();
			Func.ShowProgress(this,0,getString(R.string.gdrive),false);
		}
		
		
		return true;
	}	
	
    @Override
    public void onCreate(Bundle b){
        super.onCreate(b);
        PrepareG();
    }
	
	@Override
	public void onConnected(Bundle connectionHint) {
		Func.EndProgress();
		// The lookup has to come before Run so that did refers to the remote file for this What.
		FindGoogleID();
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}
	
   /**
    * Request code that ties the resolution started in onConnectionFailed to its result in
    * onActivityResult.
    */
   final int RESOLVE_CONNECTION_REQUEST_CODE =44;
	
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       switch (requestCode) {
           case RESOLVE_CONNECTION_REQUEST_CODE:
               // After a successful resolution, reconnects unless a connection is already up or
               // underway; this leads back to onConnected.
               if (resultCode == RESULT_OK) {
            	   if(mGoogleApiClient!=null)
            		   if(!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected())
            			   mGoogleApiClient.connect();
               }
               break;
       }
   }	

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Func.EndProgress();
		// A resolvable failure launches the resolution activity; otherwise an error dialog is
		// shown and no transfer takes place.
		if (connectionResult.hasResolution()) {
			try {
				connectionResult.startResolutionForResult( this, RESOLVE_CONNECTION_REQUEST_CODE);
			} catch (IntentSender.SendIntentException e) {
				//Do Nothing...
			}
		} else {
			GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), this, 0).show();
		}
	}
}
