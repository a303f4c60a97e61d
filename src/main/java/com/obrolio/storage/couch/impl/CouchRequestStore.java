/*
 * Stores modification requests as Couchbase Lite documents in the app's database and at once
 * applies create, update and delete requests to the entry documents they target. Before storing,
 * each request gets a processedRequests ordering number. That number comes from a counter in
 * preferences, which is seeded from the server's time by syncTimeFromServer, from the local clock
 * when automatic time is off, or from the newest stored "timestamp". Reads turn document
 * properties back into request objects through the shared mapper. Queries by original document id
 * go through a view.
 */
package com.obrolio.storage.couch.impl;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.internal.RevisionInternal;
import com.talrovik.ag.storage.api.entity.requests.CommandExecutionRequest;
import com.talrovik.ag.storage.api.entity.requests.CreateEntryRequest;
import com.talrovik.ag.storage.api.entity.requests.DeleteEntryRequest;
import com.talrovik.ag.storage.api.entity.requests.ModificationRequest;
import com.talrovik.ag.storage.api.entity.requests.ReportGeneratorRequest;
import com.talrovik.ag.storage.api.entity.requests.UpdateEntryRequest;
import com.talrovik.ag.storage.couch.repository.ModificationRequestRepository;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger2;
import com.obrolio.services.SerialNumberManager;
import com.obrolio.startup.UrlBuilder;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.database.DatabaseManager;
import com.obrolio.utils.AgPreferences;
import com.obrolio.utils.DateUtils2;
import com.obrolio.utils.DeviceUtils;
import com.obrolio.utils.ErrorCodes;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class CouchRequestStore implements ModificationRequestRepository {

	private static final String TAG = CouchRequestStore.class.getName();
	DatabaseManager manager;
	/**
	 * Selects the database for every call and is stamped into entry content as "$appId".
	 */
	String appId;

	public CouchRequestStore(String appId, DatabaseManager manager) {
		this.manager=manager;
		this.appId=appId;
	}

	@Override
	public void saveModificationRequest(
			final ModificationRequest modificationRequest) {
		try{
			assignProcessedRequests(modificationRequest);
			if (modificationRequest instanceof CreateEntryRequest)
				((CreateEntryRequest)modificationRequest).getContent().put("$appId", appId);
			else if (modificationRequest instanceof UpdateEntryRequest)
				((UpdateEntryRequest)modificationRequest).getContent().put("$appId", appId);

			Document newDocument = manager.getDatabase(appId).createDocument();
			Map<String, Object> map= ObrolioLauncherApplication.mapper.convertValue(modificationRequest, Map.class);
			Logger2.logGroup(Logger2.LogGroup.INFO, TAG, "request type: "+modificationRequest.getSubType());
			Logger2.logGroup(Logger2.LogGroup.INFO, TAG, "request Id: "+newDocument.getId());
			if (modificationRequest instanceof UpdateEntryRequest){
				UpdateEntryRequest request = (UpdateEntryRequest)modificationRequest;
				Logger2.logGroup(Logger2.LogGroup.INFO, TAG, "request docId: "+request.getDocId());
				Logger2.logGroup(Logger2.LogGroup.INFO, TAG, "request content: "+request.getContent().toString());
				if(request.getPreviousRequests()!=null && request.getPreviousRequests().size()>0){
					Logger2.logGroup(Logger2.LogGroup.INFO, TAG, "*******");
					for (ModificationRequest previousRequest : request.getPreviousRequests()){
						// processedRequests is formatted as epoch milliseconds here; the text is
						// only meaningful when the value came from a clock.
						Logger2.logGroup(Logger2.LogGroup.INFO, TAG, "previous request ID: "+previousRequest.getId()+" previous request processedRequests: "+previousRequest.getProcessedRequests()+" , ("+DateUtils2.formatDate(Long.valueOf(previousRequest.getProcessedRequests()), "dd.MM.yyyy hh:mm:ss:SS", null, null)+")");
					}
					Logger2.logGroup(Logger2.LogGroup.INFO, TAG, "*******");
				}
			}
			if (modificationRequest instanceof CreateEntryRequest){
				CreateEntryRequest request = (CreateEntryRequest)modificationRequest;
				Logger2.logGroup(Logger2.LogGroup.INFO, TAG, "request content: "+request.getContent().toString());
			}
			Logger2.logGroup(Logger2.LogGroup.INFO, TAG, "request processedRequests: "+modificationRequest.getProcessedRequests()+" , ("+DateUtils2.formatDate(Long.valueOf(modificationRequest.getProcessedRequests()), "dd.MM.yyyy hh:mm:ss:SS", null, null)+")");
			Logger2.logGroup(Logger2.LogGroup.INFO, TAG, "-----------------------------------------------");
			// The entry created for a request gets the request's document id with an "e" prefix,
			// e.g. request "abc" yields entry "eabc"; the same id is built again below.
			if (modificationRequest instanceof CreateEntryRequest)
				map.put("docId", "e"+newDocument.getId());
			newDocument.putProperties(map);
			// Id and revision are copied back so callers such as CouchRequestService can attach
			// files to the stored request.
			modificationRequest.setId(newDocument.getId());
			modificationRequest.setRevision(newDocument.getCurrentRevisionId());
			Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG, "REQUEST: "+newDocument.getProperties().toString());

			if (modificationRequest instanceof CreateEntryRequest){
				// Create Entry
				String docId = "e"+newDocument.getId();
				// A copy is used so adding "_id" does not change the request's own content map.
				Map<String, Object> docParams =new HashMap<String, Object>(((CreateEntryRequest) modificationRequest).getContent());
				docParams.put("_id", docId);
				Document document = manager.getDatabase(appId).getDocument(docId);
				List<String> historyIds = new ArrayList<String>();
				historyIds.add("0");
				// The entry is inserted as an existing revision with the history list ["0"] rather
				// than through a normal save.
				document.putExistingRevision(docParams, null, historyIds, null);
				Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG, "Document created by CreateEntryRequest: "+docId+" - "+document.getProperties());
			}else if (modificationRequest instanceof UpdateEntryRequest){
				String docId = ((UpdateEntryRequest) modificationRequest).getDocId();
				Map<String, Object> docParams =new HashMap<String, Object>(((UpdateEntryRequest) modificationRequest).getContent());
				docParams.put("_id", docId);
				RevisionInternal existingDoc =  manager.getDatabase(appId).getDocument(docId, null, true);
				Map<String, Object> properties = existingDoc.getProperties();
				// If the target is itself stored in createEntry request form, its "content" map is
				// the merge base instead of its top-level properties.
				if (existingDoc.getProperties().get("requestType")!=null && existingDoc.getProperties().get("requestType").equals("createEntry"))
					properties = (Map<String, Object>)existingDoc.getProperties().get("content");
				// Old properties are copied first and the update's content second, so updated keys
				// win and the rest are kept; e.g. old {a:1,b:2} merged with {b:3} gives
				// {a:1,b:3,_id}.
				Map<String, Object> newProperties = new HashMap<String, Object>();
				Iterator it = properties.keySet().iterator();
				while (it.hasNext()) {
					String key = (String)it.next();
					if (properties.containsKey(key))
						newProperties.put(key, properties.get(key));
				}
				it = docParams.keySet().iterator();
				while (it.hasNext()) {
					String key = (String)it.next();
					if (docParams.containsKey(key))
						newProperties.put(key, docParams.get(key));
				}
				// The old revision id must not be written as a plain property of the replacement
				// revision.
				if (newProperties.get("_rev")!=null)
					newProperties.remove("_rev");

				Document existingDocument = manager.getDatabase(appId).getExistingDocument(docId);
				if (existingDocument!=null){
					// replace the document by the merged properties, keeping the old revision as history
					String rev=existingDocument.getCurrentRevisionId();
					// Purging drops the document and its local history; the merged properties are
					// then re-inserted with the old current revision id as history.
					existingDocument.purge();
					List<String> historyIds = new ArrayList<String>();
					historyIds.add(rev);
					existingDocument.putExistingRevision(newProperties, null, historyIds, null);
					Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG, "Document updated by UpdateEntryRequest: "+docId+" - "+existingDocument.getProperties());
				}else{
					Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG, "Document updated by UpdateEntryRequest: "+docId+" - NO DOCUMENT!");
				}
			}else if (modificationRequest instanceof DeleteEntryRequest){
				String docId=((DeleteEntryRequest) modificationRequest).getDocId();
				Document existingDocument = manager.getDatabase(appId).getExistingDocument(docId);
				// A missing entry is skipped, but the purge is still logged.
				if (existingDocument!=null)
					existingDocument.purge();
				Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG, "Document purged by DeleteEntryRequest: "+docId);
			}else if (modificationRequest instanceof CommandExecutionRequest){
				//nothing to do here
			}else if (modificationRequest instanceof ReportGeneratorRequest){
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	@Override
	public ModificationRequest getModificationRequest(String modificationRequestId) {

		// The stored properties are converted back through the same mapper used when saving.
		Document saved = manager.getDatabase(appId).getDocument(modificationRequestId);
		return ObrolioLauncherApplication.mapper.convertValue(saved.getProperties(), ModificationRequest.class);
	}


	@Override
	public void deleteModificationRequest(final ModificationRequest request ) {
		Document delete = manager.getDatabase(appId).getDocument(request.getId());
		final Map<String, Object> map= ObrolioLauncherApplication.mapper.convertValue(request, Map.class);
		try {
			delete.update(new Document.DocumentUpdater() {

				@Override
				public boolean update(UnsavedRevision newRev) {
					newRev.setUserProperties(map);
					return true;
				}
			});
		} catch (CouchbaseLiteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<ModificationRequest> getModificationRequests(
			String originalDocId) {
		List<ModificationRequest> modificationRequests = new ArrayList<>();
		StorageManager.getInstance().getDatabaseManager().ensureViewExists(appId, ErrorCodes.couchDbTableType +"/"+ "modificationRequestsByOriginalDocId");
		Query query = manager.getDatabase(appId).getView(ErrorCodes.couchDbTableType +"/"+ "modificationRequestsByOriginalDocId").createQuery();
		query.setMapOnly(true);
		query.setKeys(CouchViewQueryExecutor.wrapKeys(originalDocId));
		try {
			QueryEnumerator results = query.run();
			if (results.getCount() != 0) {
				while (results.hasNext()) {
					QueryRow row = results.next();
					Document d = manager.getDatabase(appId).getDocument(row.getValue().toString());
					if (d != null) {
						ModificationRequest request =ObrolioLauncherApplication.mapper.convertValue(d.getProperties(), ModificationRequest.class);
						if (request != null)
							modificationRequests.add(request);
					}
				}
			}
		}  catch (CouchbaseLiteException e) {
			e.printStackTrace();
		}
		return modificationRequests;

	}

	/**
	 * The global counter is used first. Only when it gives no positive value does an
	 * UpdateEntryRequest take a local value: one more than the highest previous request, or one
	 * more than this device's entry in the target's "$processedRequests" map, looked up by serial
	 * number. Other request types keep their existing value.
	 */
	private void assignProcessedRequests(ModificationRequest modificationRequest) {
		long processedRequestGlobal = nextProcessedRequestValue();
		if (processedRequestGlobal > 0){
			modificationRequest.setProcessedRequests(processedRequestGlobal);
		}else{
			if (modificationRequest instanceof UpdateEntryRequest){
				UpdateEntryRequest updRequest = (UpdateEntryRequest)modificationRequest;
				String docId = updRequest.getDocId();
				if (updRequest.getPreviousRequests()!=null && updRequest.getPreviousRequests().size()>0){
					modificationRequest.setProcessedRequests(getMaxPreviousProcessedRequests(modificationRequest)+1);
				}else{
					RevisionInternal existingDoc =  manager.getDatabase(appId).getDocument(docId, null, true);
					if (existingDoc!=null && existingDoc.getProperties()!=null){
						Map<String, Object> oldProcessedRequests = (Map<String, Object>) existingDoc.getProperties().get("$processedRequests");
						if (oldProcessedRequests!=null){
							Object rO = oldProcessedRequests.get(SerialNumberManager.getSerialNumber());
							if (rO!=null){
								long oldProcessedRequest;
								// Numbers read back from the document may come as Double; anything
								// else is cast to Long.
								if (rO instanceof Double)
									oldProcessedRequest = ((Double)(rO)).longValue();
								else
									oldProcessedRequest = ((Long)(rO)).longValue();
								modificationRequest.setProcessedRequests(oldProcessedRequest+1);
							}
						}
					}
				}
				// If no earlier step set a value, the current clock time is used.
				if (modificationRequest.getProcessedRequests()==0){
					if (updRequest.getPreviousRequests()!=null && updRequest.getPreviousRequests().size()>0){
						long now = new Date().getTime();
						long max = 0;
						Iterator iterator = updRequest.getPreviousRequests().iterator();
						while (iterator.hasNext()) {
							ModificationRequest previousRequest = (ModificationRequest)iterator.next();
							if (previousRequest.getProcessedRequests()>now && previousRequest.getProcessedRequests()>max)
								max = previousRequest.getProcessedRequests();
						}
						if (max == 0)
							modificationRequest.setProcessedRequests(now);
						else
							modificationRequest.setProcessedRequests(max+1);
					}else{
						modificationRequest.setProcessedRequests(new Date().getTime());
					}

				}
			}
		}
	}

	private long getMaxPreviousProcessedRequests(ModificationRequest modificationRequest) {
		// The result is floored at 0, so an empty list or all-negative values give 0.
		long max = 0;
		UpdateEntryRequest updRequest = ((UpdateEntryRequest) modificationRequest);
		Iterator iterator = updRequest.getPreviousRequests().iterator();
		while (iterator.hasNext()) {
			ModificationRequest previousRequest = (ModificationRequest)iterator.next();
			if (previousRequest.getProcessedRequests()>max)
				max =  previousRequest.getProcessedRequests();
		}
		return max;
	}

	/**
	 * Gives the anonymous thread in syncTimeFromServer the logging tag.
	 */
	static String getTag() {
		return TAG;
	}



	// Fetches the server time once and stores it as the base for processedRequests values
	public static void syncTimeFromServer(){
		// The request runs on a new thread so the network call does not block the caller, and only
		// while the counter is still 0. The whole response body must parse as a long. If it does
		// not, the counter stays 0 and nextProcessedRequestValue later seeds it from local data.
		new Thread(new Runnable() {
			public void run() {
				HttpsURLConnection urlConnection = null;
				try {
					if (AgPreferences.getLong("processedRequestValue", 0L) == 0L){
						StringBuilder result = new StringBuilder();
						URL url = new URL(UrlBuilder.create("api/general/now").build());
						urlConnection = (HttpsURLConnection) url.openConnection();
						urlConnection.setRequestMethod("GET");
						BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
						String line;
						while ((line = in.readLine()) != null) {
							result.append(line);
						}
						in.close();
						long serverProcessedRequest = 0;
						try{
							serverProcessedRequest = Long.parseLong(result.toString());
							AgPreferences.putLong("processedRequestValue", serverProcessedRequest);
							Logger2.logGroup(Logger2.LogGroup.INFO, getTag(), "processedRequestValue from api/general/now: "+serverProcessedRequest);
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally{
					if (urlConnection!=null) urlConnection.disconnect();
				}
			}
		}).start();
	}

	/**
	 * Returns 0 while the counter is unseeded; otherwise it stores counter+1 and returns it, e.g.
	 * a stored 5000 becomes 5001 and 5001 is returned.
	 */
	private static long nextStoredProcessedRequest(){
		long nextProcessedRequest = 0l;
		if (AgPreferences.getLong("processedRequestValue", 0l) != 0l){
			Long processedRequestValue = (AgPreferences.getLong("processedRequestValue", 0l));
			AgPreferences.putLong("processedRequestValue", processedRequestValue + 1);
			nextProcessedRequest = AgPreferences.getLong("processedRequestValue", 0l);
		}
		return nextProcessedRequest;
	}

	/**
	 * Scans all non-deleted documents for the largest numeric "timestamp" property, parsed from
	 * its string form. Any exception, such as a non-numeric value, stops the scan and returns the
	 * maximum found so far, or 0 if none.
	 */
	private static long getLatestTimestamp(Database database) {
		long timeStamp = 0;
		try {
			Query query = database.createAllDocumentsQuery();
			query.setAllDocsMode(Query.AllDocsMode.ALL_DOCS);
			query.setIncludeDeleted(false);
			QueryRow row;
			Document doc;
			for (Iterator it = query.run(); it.hasNext(); ) {
				row = (QueryRow) it.next();
				doc = row.getDocument();
				if (doc!=null && doc.getProperties()!=null && doc.getProperties().get("timestamp")!=null){
					long docTimeStamp = Long.parseLong(doc.getProperties().get("timestamp").toString());
					if (docTimeStamp > timeStamp)
						timeStamp = docTimeStamp;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return timeStamp;
	}

	/**
	 * Seeds an unseeded counter and stores it, so later calls simply increment it. With automatic
	 * time off, the seed is the local clock plus one. With it on, the seed is the newest stored
	 * timestamp plus one: a latest timestamp of 1700 returns 1701, and the next call returns 1702.
	 */
	private long nextProcessedRequestValue(){
		long nextProcessedRequest = nextStoredProcessedRequest();
		if (nextProcessedRequest == 0l){
			if (!DeviceUtils.isAutoTimeEnabled()){
				nextProcessedRequest = new Date().getTime();
				nextProcessedRequest++;
				AgPreferences.putLong("processedRequestValue", nextProcessedRequest);
				Logger2.logGroup(Logger2.LogGroup.INFO, TAG, "processedRequestValue from local time: "+nextProcessedRequest);
			}else{
				nextProcessedRequest = getLatestTimestamp(manager.getDatabase(appId));
				++nextProcessedRequest;
				AgPreferences.putLong("processedRequestValue", nextProcessedRequest);
				Logger2.logGroup(Logger2.LogGroup.INFO, TAG, "processedRequestValue from local database: "+nextProcessedRequest);
			}
		}
		return nextProcessedRequest;
	}
}
