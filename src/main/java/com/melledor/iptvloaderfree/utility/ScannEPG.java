/*
 * Downloads an XMLTV guide and loads its channels and programmes into IptvDatabase, one queued
 * intent at a time. onStartCommand counts the job in AppState.activeJobs. onHandleIntent then
 * waits for AppState.ready, calls downloadEpg unless the intent asks for a scan only and the file
 * already exists, and feeds the private file epg.xmltv to parseXml. downloadEpg follows redirects,
 * picks a decoder from the response headers and writes the decoded guide to that file. parseXml
 * walks the pull-parser events, queues every channel with its aliases and the programmes of wanted
 * channels, and writes both in batches.
 */
package com.melledor.iptvloaderfree.utility;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.google.common.io.Files;
import com.melledor.iptvloaderfree.R;

import app.evsavo.IptvDatabase;

import epg.Channel;
import epg.EpgDownloadRecord;
import epg.EpgSource;
import epg.Programme;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.config.AppState;
import app.config.LocaleWrapper;

import org.tukaani.xz.XZInputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * IntentService that downloads an XMLTV guide from AppState.selectedEpgUrl into the private file
 * epg.xmltv. It then stream-parses that file into channel and programme rows, writing them to
 * IptvDatabase in batches.
 */
public class ScannEPG extends IntentService{

	/**
	 * Shared by downloadEpg, which writes this private file, and onHandleIntent, which opens it
	 * for parsing.
	 */
	final String epgFileName="epg.xmltv";

	IptvDatabase db = null;
	/**
	 * Replaced at each channel start tag; rows are queued as copies, so later edits never reach a
	 * queued channel.
	 */
	private Channel currentChannel=new Channel();
	private Programme currentProgramme=new Programme();
    EpgSource currentGuide=new EpgSource();

	/**
	 * Running total of wanted programmes queued during the parse; it is never reset.
	 */
	private int programmeCount;
	/**
	 * Channels are flushed when 450 channel elements are pending; programmes are flushed with 451,
	 * because the current one is added before the flush.
	 */
	private final int batchSize = 450;
	/**
	 * The channel counter counts channel elements, not rows, so alias rows in pendingChannels do
	 * not advance it.
	 */
	private int pendingProgrammeCount = 0, pendingChannelCount = 0;
	private LinkedList<Programme> pendingProgrammes = new LinkedList<>();
	private ArrayList<Channel> pendingChannels = new ArrayList<>();
	
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private String epgUrl;
	private Integer serviceId;
	private Boolean isAlias = false;
	/**
	 * Parses XMLTV timestamps made of fourteen digits from year to second, a space and a zone.
	 */
	SimpleDateFormat xmltvDateFormat = new SimpleDateFormat("yyyyMMddHHmmss z");
	TimeZone utcZone = TimeZone.getTimeZone("GMT");
	TimeZone localZone = TimeZone.getDefault();
	Context context;
	
	/**
	 * IptvDatabase.getInstance is tried here before any base context exists; a failure is
	 * swallowed, and onHandleIntent opens db again.
	 */
	public ScannEPG() {
		super("ScannEPG");
		try {
			db = IptvDatabase.getInstance(this);
			this.context=this;
		} catch (Exception ioe) {
		}
	}
	
	/**
	 * Resources looked up later, such as the broadcast strings, come from the wrapped context.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
	    super.attachBaseContext(LocaleWrapper.wrap(newBase));
	}


	/**
	 * Expects serviceId, epgUrl and context to be set by onHandleIntent first. Tag names are
	 * lowercased before matching, so element case does not matter.
	 */
	private void parseXml(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		int eventType = parser.getEventType();
		// Maps lowercased display names to channel ids; it starts empty.
		HashMap<String, String> matchedChannels = new HashMap<String, String>();
		String parsedId = "";
		// true while the programmes belong to a channel in AppState.wantedChannels
		boolean channelMatched = false;
		// preparo la lista alias da cercare
		
		for (Enumeration<String> e = AppState.displayToChannel.keys(); e.hasMoreElements();) {
			// Only keys already present in matchedChannels receive a value from
			// AppState.displayToChannel.
			String key = e.nextElement();
			if (matchedChannels.containsKey(key.toLowerCase())) {
				matchedChannels.put(key.toLowerCase(), (String) AppState.displayToChannel.get(key));
			}
		}

		while (eventType != XmlPullParser.END_DOCUMENT) {
			// Checked on every event; it records the download with a fixed date and returns
			// without flushing the pending batches.
			if (AppState.cancelled || AppState.stopped) {
				EpgDownloadRecord record = new EpgDownloadRecord();
				record.setServiceId(serviceId);
				record.setUrl(epgUrl);
				record.setDate(new GregorianCalendar(2013, 1, 28, 13, 24, 56).getTime());
				db.saveDownloadRecord(record);
				return;
			}
			switch (eventType) {
			case XmlPullParser.START_TAG:
				switch (parser.getName().toLowerCase()) {
				case "programme":
					String channelAttr = parser.getAttributeValue(null, "channel");
					// The wantedChannels lookup runs only when the channel attribute changes:
					// three programmes for "a" followed by one for "b" cost two lookups.
					if (!parsedId.equals(channelAttr)) {
						parsedId = channelAttr;
						channelMatched = AppState.wantedChannels.containsKey(channelAttr);
					}
					// A Programme object is created for every programme, so the title and desc of
					// other channels do not overwrite the last wanted one; only wanted ones are queued.
					currentProgramme = new Programme();
					if (channelMatched) {
						currentProgramme.setGuideName(currentGuide.getName());
						currentProgramme.setChannelId(channelAttr);
						// A missing attribute (null reaches parse as a NullPointerException) or a
						// malformed time clears channelMatched and parsedId, so this programme is
						// dropped and the next one checks its channel again.
						try {
							currentProgramme.setStart(parseDate(parser.getAttributeValue(null, "start")).getTime());
							currentProgramme.setStop(parseDate(parser.getAttributeValue(null, "stop")).getTime());
						} catch (ParseException | NullPointerException e) {
							e.printStackTrace();
							channelMatched = false;
							parsedId = "";
						}
					}
					break;
				case "channel":
					// A fresh object per channel element keeps the fields of the previous channel
					// from carrying over.
					currentChannel = new Channel();
					currentChannel.setGuideName(currentGuide.getName());
					currentChannel.setChannelId(parser.getAttributeValue(null, "id"));
					break;
				case "icon":
					if (currentChannel != null)
						currentChannel.setIcon(parser.getAttributeValue(null, "src"));
					break;
				case "display-name":
					// The first display-name becomes the trimmed displayName; later ones are
					// joined into aliases with "!-!". Names "A", "B", "C" give displayName "A" and
					// aliases "B!-!C".
					String tmpAlias = parser.nextText();
					if (currentChannel.getName().equals("")) {
						currentChannel.setName(tmpAlias);
					}
					if (currentChannel.getDisplayName() != null && !currentChannel.getDisplayName().equals("")) {
						if (currentChannel.getAliases() != null && !currentChannel.getAliases().equals("")) {
							currentChannel.setAliases(currentChannel.getAliases() + "!-!" + tmpAlias);
						} else {
							currentChannel.setAliases(tmpAlias);
						}
					} else {
						currentChannel.setDisplayName(tmpAlias.trim());
					}
					break;
				case "desc":
					// Filled even for programmes of unwanted channels; such objects are simply not
					// queued at the end tag.
					currentProgramme.setDescription(parser.nextText());
					break;
				case "title":
					currentProgramme.setTitle(parser.nextText());
					break;
				case "tv":
                    db = IptvDatabase.getInstance(context);
                    // The guide is named by its URL, and the guide row is written only when no
                    // guide with that name is counted yet.
                    currentGuide.setName(epgUrl);
                    if (db.countEpgByName(currentGuide.getName())==0) {
		                    db = IptvDatabase.getInstance(context);
                            currentGuide.setLastUpdate(new Date());
		                    currentGuide.setUrl(epgUrl);
		                    db.updateEpgTvinfoName(currentGuide);
                    }

					break;
				default:
					break;
				}
				break;

			case XmlPullParser.TEXT:
				break;

			case XmlPullParser.END_TAG:
				switch (parser.getName().toLowerCase()) {
				case "channel":
					// Only display names and aliases already present as keys get this channel id.
					if (!matchedChannels.containsKey(currentChannel.getDisplayName().toLowerCase())) {
					} else {
						matchedChannels.put(currentChannel.getDisplayName().toLowerCase(), currentChannel.getChannelId());
					}
					if (currentChannel.getAliases().length() > 0) {
						for (String s : currentChannel.getAliases().split("!-!")) {
							if (matchedChannels.containsKey(s.toLowerCase())) {
								matchedChannels.put(s.toLowerCase(), currentChannel.getChannelId());
							}
						}
					}
					pendingChannelCount++;
					if (pendingChannels != null) {
						// One row for the channel, then one per alias with name and displayName
						// set to the alias, all sharing id and icon; aliases "B!-!C" give three
						// rows.
						pendingChannels.add(new Channel(currentChannel)); // inserisco primario
						if (currentChannel.getAliases().length() > 0) {
							for (String s : currentChannel.getAliases().split("!-!")) {
								currentChannel.setDisplayName(s);
								currentChannel.setName(s);
								pendingChannels.add(new Channel(currentChannel)); // inserisco alias
							}
						}
					}
                    // Equality is enough because the counter goes up by one per channel and resets
                    // to zero on every flush.
                    if (pendingChannelCount==batchSize) {
						db = IptvDatabase.getInstance(context);
                    	db.insertChannels(pendingChannels);
                    	pendingChannels=new ArrayList<Channel>();
						pendingChannelCount = 0;
                    }
					break;
				case "programme":
					// insert batch di channel
					if (pendingChannelCount > 0) {
						pendingChannelCount = 0;
						db = IptvDatabase.getInstance(context);
                    	db.insertChannels(pendingChannels);
                    	pendingChannels=new ArrayList<Channel>();
						matchedChannels.values().removeAll(Collections.singleton(""));
					}
					// insert batch di programma
					if (pendingProgrammeCount == batchSize) {
						if (channelMatched) {
							programmeCount++;
							pendingProgrammeCount++;
							if (pendingProgrammes != null) {
								pendingProgrammes.add(currentProgramme);
							}
						}
						db = IptvDatabase.getInstance(context);
						db.insertProgrammesIgnoringConflicts(pendingProgrammes);
						pendingProgrammes = new LinkedList<Programme>();
						pendingProgrammeCount = 0;
					} else {
						if (channelMatched) {
							programmeCount++;
							pendingProgrammeCount++;
							if (pendingProgrammes != null) {
								pendingProgrammes.add(currentProgramme);
							}
						}
					}
					break;
				default:
					break;
				}
				break;
			}
			eventType = parser.next();
		}
		// Writes the final partial batch of programmes after END_DOCUMENT.
		if (pendingProgrammeCount > 0) {
			db = IptvDatabase.getInstance(context);
			db.insertProgrammesIgnoringConflicts(pendingProgrammes);
		}
	}

	/**
	 * The old file is deleted first, so a failed download leaves no guide to parse. Every failure
	 * is rethrown as a FileNotFoundException with an empty message, and the finally block closes
	 * the streams and disconnects.
	 */
	public void downloadEpg() throws FileNotFoundException {
		FileOutputStream outputStream=null;
		HttpURLConnection conn = null;
		InputStream is = null;
		InputStreamReader reader = null;
		try {
			File file1 = new File(getFilesDir().getAbsolutePath()+"/epg.xmltv");

            if (file1.exists()) {
                file1.delete();
            }
			
			String newUrl = epgUrl;

			boolean xmlIput=false;
			boolean gzInput=false;
			boolean xzInput=false;
            boolean zipInput=false;
			boolean otherInput=false;
	
		     // A 301 or 302 becomes a new absolute URL resolved against the current one; setting
		     // redirects to 11 ends the loop, since the increment makes it 12. At most eleven
		     // requests are made.
		     int redirects = 0;
		     do {
			     URL url = new URL( newUrl );
			     conn = (HttpURLConnection)url.openConnection();
			     conn.setConnectTimeout( 15000 );
			     conn.setReadTimeout( 15000 );
			     conn.setInstanceFollowRedirects( false );   // Make the logic below easier to detect redirections
			     // Asks for the body without content encoding, so the bytes received match what
			     // the Content-Type checks below expect.
			     conn.setRequestProperty( "Accept-Encoding", "identity" );
			     switch( conn.getResponseCode() ) {
			       case HttpURLConnection.HTTP_MOVED_PERM:
			       case HttpURLConnection.HTTP_MOVED_TEMP:

			         // The redirection target is in the Location header field
			         String location = conn.getHeaderField( "Location" );
			         if (location == null) {
			        	 redirects = 11;
			        	 break;
			         }

			         // Create a new URL for the redirection
			         URL next = new URL( url, location );
			         newUrl = next.toExternalForm();

			         break;
			
			       default:
			    	  // Any other response ends the redirection loop
				      redirects = 11;
			          
			          break;  
			     }
			 } while( ++redirects <= 10 );
				
			 // conn is the last connection of the loop; its response was already read, so connect
			 // adds no new request.
			 if (conn!=null) {
				conn.connect();

	        	Map<String,List<String>> map  = conn.getHeaderFields();
	        	String urlExt="";
	        	try {
	        		// Guava takes the text after the last dot of the last path segment:
	        		// ".../guide.xml" gives "xml".
	        		urlExt=Files.getFileExtension(newUrl);
	        	} catch (Exception e) {
	        		
	        	}
	        	String fileName="";
	        	// Flags are set by the first matching Content-Type branch, and more than one may
	        	// end up true. fileName holds the header list's string form, such as "[attachment;
	        	// filename=g.xz]", and is only filled if that header comes earlier in the map's
	        	// iteration.
	        	for(Map.Entry<String,List<String>> entry : map.entrySet()) {
	       	 		if (entry.getKey()!=null) {
	       	 			if (entry.getKey().equalsIgnoreCase("content-disposition")) {
	       	 				fileName=entry.getValue().toString();
	       	 			}
	       	 		}
	       	 		if (entry.getKey()!=null) {
	        	 		if (entry.getKey().equalsIgnoreCase("Content-Type")) {
	        	 			if (entry.getValue().toString().contains("application/x-gzip") || entry.getValue().toString().contains("application/gzip")) {
	           	        		gzInput=true;
	           	        	} else if (entry.getValue().toString().contains("application/octet-stream")) {
	           	        		gzInput=true;
	        	 			} else if (entry.getValue().toString().contains("text/plain") && urlExt.equals("xml")) {
	           	                xmlIput=true;
	           	            } else if (entry.getValue().toString().contains("text/plain") && !urlExt.equals("xml")) {
	       	        	 		otherInput=true;
	       	        	 	} else if (entry.getValue().toString().contains("application/xml") || entry.getValue().toString().contains("text/xml") || urlExt.equals("xml")) {
	       	        	 		xmlIput=true;
	       	        	 	} else if (entry.getValue().toString().contains("application/zip")) {
                                zipInput=true;
	       	        	 	} else if (entry.getValue().toString().contains("application/x-xz")) {
	       	        	 		xzInput=true;
	        	 			} else if (entry.getValue().toString().contains("application/binary")) {
	        	 				if (fileName.toString().contains(".xz")) {
	        	 					xzInput=true;
	        	 				} else if (fileName.contains(".xml")) {
	        	 	        		xmlIput=true;
		        	 	        } else if (fileName.contains(".zip")) {
			        		       	zipInput=true;
			        			} else if (fileName.contains(".gz")) {
		       	        	 		gzInput=true;
			        			}
	       	        	 	} else if (entry.getValue().toString().contains("text/html")) {
	       	        	 		gzInput=true;
	       	        	 	}
	            	    }
	       	 		}
	        	}

	        	// The gzip path is taken for gzip, octet-stream and text/html types. It is also
	        	// taken when no other format was detected and the URL contains ".gz".
	        	if (gzInput || (!xmlIput && !xzInput && !zipInput && !otherInput && newUrl.toLowerCase().contains(".gz"))) {
                    is = new GZIPInputStream(conn.getInputStream());
                    // The decompressed text is read as UTF-8 and rewritten line by line with the
                    // platform default charset; the cancel check throws, which ends in the outer
                    // catch.
                    reader = new InputStreamReader(is, "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(reader);

                    // cancello output
                    outputStream=openFileOutput(epgFileName, Context.MODE_PRIVATE);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
                    
                    String zfixNoText = "";
                    // readLine drops the line terminators, so a newline is written after each
                    // line.
                    while ((zfixNoText = bufferedReader.readLine()) != null) {
                        // inserisco su outputStream
                        outputStreamWriter.append(zfixNoText).append('\n');
                        if (AppState.cancelled) throw new Exception();
                    }

                    // The writer is closed first so its buffered characters reach outputStream
                    // before that stream closes.
                    outputStreamWriter.close();
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    bufferedReader.close();
                    reader.close();
                    is.close();
	        	} else if (xzInput || otherInput || xmlIput) {
                    if (xzInput) {
                        is = new XZInputStream(conn.getInputStream());
                    } else if (otherInput) {
                        is = new GZIPInputStream(conn.getInputStream());
                    } else {
                        is = new BufferedInputStream(conn.getInputStream());
                    }
                    reader = new InputStreamReader(is, "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(reader);
                    outputStream=openFileOutput(epgFileName, Context.MODE_PRIVATE);
                    // Raw bytes are copied from is in 4 KB blocks; the reader wrapped around it is
                    // only closed, never read.
                    byte[] buffer = new byte[4096];
                    int len = 0;
                    while((len = is.read(buffer)) > -1 ) {
                        outputStream.write(buffer, 0, len);
                        if (AppState.cancelled) throw new Exception();
                    }
                    if (outputStream!=null) outputStream.close();
                    bufferedReader.close();
	        	} else if (zipInput) {
                    is = conn.getInputStream(); 
                    byte[] buffer = new byte[4096];
                    int len = 0;
                    
                    //Unzip
                    Boolean vai=true;
                    // Directory entries are skipped. The first file entry is copied; at the next
                    // entry outputStream is no longer null, so the loop stops. Entries "d/",
                    // "a.xml", "b.xml" store only a.xml.
                    ZipInputStream zin = new ZipInputStream(is);
                    while(vai) {
                        ZipEntry ze = null;
                        ze = zin.getNextEntry();
                        if (ze != null && ze.isDirectory()) continue;
                        if (ze != null && outputStream == null) {
                            reader = new InputStreamReader(zin); 
                            BufferedReader bufferedReader = new BufferedReader(reader);
                            // Only the first zip entry is written to the output file; reading
                            // stops after it.
                            outputStream=openFileOutput(epgFileName, Context.MODE_PRIVATE);
                            while((len = zin.read(buffer)) > -1 ) { 
                                outputStream.write(buffer, 0, len);
                                if (AppState.cancelled) throw new Exception(); 
                            }
                            if (outputStream!=null) outputStream.close();
                        } else {
                            vai=false;
                        }
                    }
                    zin.close();
	        	}
                
                if (reader!=null) reader.close();
				if (is!=null) is.close();
				// Counted only when every branch above finished without an exception.
				AppState.downloadCount +=1;
			 }   
	
		} catch (Exception e) {
			// The caller cannot tell a network error from a decode error or a cancel.
			throw new FileNotFoundException("");
		} finally {
			closeQuietly(outputStream);
			closeQuietly(reader);
			closeQuietly(is);
			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * Used in finally, where a stream may already be closed; an IOException from closing is
	 * ignored.
	 */
	static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}

    /**
     * The instant comes from the zone in the string; parseXml uses only getTime(), so the GMT zone
     * set on the calendar does not change the stored value.
     */
    public Calendar parseDate(String date) throws ParseException
    {
    	Date parsedDate=xmltvDateFormat.parse(date);
    	Calendar c = new GregorianCalendar();
    	c.setTime(parsedDate);
    	c.setTimeZone(utcZone);
    	xmltvDateFormat.setTimeZone(localZone);
		return c;	    
    }

	/**
	 * Runs on the IntentService worker thread, one intent after another; AppState.ready also
	 * serializes it against any other job that uses that flag.
	 */
	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		// check if the previous scan is complete
		while (AppState.ready == 0) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		AppState.ready = 0;
		// the constructor runs before the base context is attached, so db is opened here
		db = IptvDatabase.getInstance(this);

		try {
			// read service parameters
			AppState.skipParse=false;
			AppState.aliasUpdated=false;
			serviceId = AppState.selectedPlaylistId;
			epgUrl = AppState.selectedEpgUrl;
			
			Intent broadcastIntent= new Intent();

			broadcastIntent.setAction("com.as400samplecode.intent.action.PROCESS_RESPONSE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// "soloScann" skips the download only when epg.xmltv already exists; otherwise it
			// downloads anyway.
			Boolean skipEpgDownload=intent.getBooleanExtra("soloScann",false);
			isAlias=intent.getBooleanExtra("isAlias", false);

			// se Epg in download or guida da scaricare, forza download
			if (!skipEpgDownload) {
				broadcastIntent.putExtra("txtepg", getResources().getString(R.string.DownloadGuidaTV));
				sendBroadcast(broadcastIntent);
				// inizio download
				downloadEpg();
			} else {
				if (skipEpgDownload==true && !new File(getFilesDir().getAbsolutePath()+"/epg.xmltv").exists()) {
					broadcastIntent.putExtra("txtepg", getResources().getString(R.string.initDownload)+" ");
					sendBroadcast(broadcastIntent);
					// inizio download
					downloadEpg();
				}
			}

			// The same broadcast intent is reused, so each putExtra replaces the previous "txtepg"
			// text.
			broadcastIntent.putExtra("txtepg", getResources().getString(R.string.ricercaEPGGuidaTV)+" ");
			sendBroadcast(broadcastIntent);

			// apro file
			try {
				if (!AppState.skipParse) {
					// openFileInput throws FileNotFoundException when the file is missing, which
					// the first catch below handles.
					FileInputStream fis = openFileInput(epgFileName);
					if (fis!=null) {
			            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			            parser.setInput(fis, null);
			            try {
			                parseXml(parser);
			            } finally {
			                fis.close();
			            }
					} else {
						throw new FileNotFoundException("");
					}
				}
			}catch (FileNotFoundException e) {
				// Both catches broadcast the error text and rethrow, so the outer catch still
				// records the failure; a download failure skips this broadcast and goes straight
				// there.
				broadcastIntent.putExtra("txtepg", getResources().getString(R.string.error_aggiornamentoDownload)+" ");
				sendBroadcast(broadcastIntent);
				throw e;
			} catch (Exception e) {
				broadcastIntent.putExtra("txtepg", getResources().getString(R.string.error_aggiornamentoDownload)+" ");
				sendBroadcast(broadcastIntent);
				throw e;
			}
			// If either flag is true at this point, both are reset and the cleanup of old
			// programmes is skipped.
			if (AppState.aliasUpdated || AppState.skipParse) {
				AppState.skipParse=false;
				AppState.aliasUpdated=false;
			} else {
				broadcastIntent.putExtra("txtepg", getResources().getString(R.string.ok_aggiornamentoAlias_Download)+" ");
				sendBroadcast(broadcastIntent);
				//pulizia programmi scaduti
				db = IptvDatabase.getInstance(this);
				db.deleteOldProgrammes();		
			}
		} catch (Exception ex) {
			// The failure is recorded with a fixed date for the current playlist and URL.
			EpgDownloadRecord edr = new EpgDownloadRecord();
			edr.setServiceId(serviceId);
			edr.setUrl(epgUrl);
			edr.setDate(new GregorianCalendar(0, 0, 0, 0, 0, 0).getTime());
			db.saveDownloadRecord(edr);
		} finally {
			// Always releases the ready flag and decrements activeJobs under the AppState.class
			// lock, pairing with the increment in onStartCommand.
			AppState.ready = 1;
			AppState.skipParse = false;
			synchronized (AppState.class) {
				AppState.activeJobs--;
			}

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The increment happens before super queues the intent, so activeJobs counts queued as
		// well as running jobs.
		synchronized (AppState.class) {
			AppState.activeJobs++;
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
