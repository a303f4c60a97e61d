/*
 * Reads replicationFilter elements from configuration.xml in the given app's database folder and
 * turns each into QueryParams. The element's id attribute becomes the alias, the appId element's
 * id becomes the name, resolved table names become the items and the condition text becomes the
 * condition. With ignoreTable true, table lookup is skipped and items stay unset. A missing file
 * gives an empty list with no dialog. A parse exception is printed, and the filters added so far
 * are returned.
 */
package com.obrolio.storage;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.storage2.AppFiles;
import com.obrolio.storage.query.QueryParams;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class to parse and get replication filters
 */

public class ReplicationFilterParser {

    private static ArrayList<QueryParams> parseReplicationFilters(String obrolioAppId, boolean ignoreTable)
    {
        ArrayList<QueryParams> result = new ArrayList<QueryParams>();

        // The file comes from obrolioAppId's database folder, but tables of a filter without an
        // appId are resolved against the current app, not against obrolioAppId.
        File configurationXml = AppFiles.INSTANCE.getDatabaseFolder(new ObrolioApp(obrolioAppId)).child("configuration.xml");

        if(configurationXml == null || !configurationXml.exists()){
            if(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId() != null && !ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId().contains("$defaultApp") ) {
            }

            return result;

        }
        try {

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(configurationXml);

            //optional, but recommended
            doc.getDocumentElement().normalize();

            // Only the first replicationFilters element anywhere in the document is read.
            Node replicationFilters = doc.getElementsByTagName("replicationFilters").item(0);

             //no replication filters defined
            if(replicationFilters == null) {
                return result;
            }

            if(replicationFilters.getChildNodes() == null)
            {
                return result;
            }
            QueryParams filter;//replication filter

            for(int i = 0; i < replicationFilters.getChildNodes().getLength(); i++)
            {
                Node rf = replicationFilters.getChildNodes().item(i);
                if (rf.getNodeType() == Node.ELEMENT_NODE)
                {
                    if(!rf.getNodeName().equals("replicationFilter"))
                        continue;

                    filter = new QueryParams();

                    // Without an id attribute, the alias stays unset.
                    if(rf.getAttributes() != null && rf.getAttributes().getNamedItem("id") != null)
                        filter.setAlias(rf.getAttributes().getNamedItem("id").getNodeValue());

                    for(int j = 0; j < rf.getChildNodes().getLength(); j++)
                    {
                        Node rfProp = rf.getChildNodes().item(j);
                        if(rfProp.getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element eElement = (Element) rfProp;
                            // If appId follows tables in the XML, the name is still null during
                            // table lookup, so the current app's tables are used.
                            if(eElement.getNodeName().equals("appId"))
                            {
                                filter.setName(eElement.getAttribute("id"));
                            }else if( eElement.getNodeName().equals("tables")){
                                //cycle through tables ids
                                if(!ignoreTable) {
                                    //ignore table when getting shared tables
                                    ArrayList<String> tables = new ArrayList<String>();
                                    // Runs only when ignoreTable is false; otherwise no table
                                    // service is queried and setItems is never called.
                                    for (int z = 0; z < eElement.getChildNodes().getLength(); z++) {
                                        Node tableNode = eElement.getChildNodes().item(z);
                                        if (tableNode.getNodeType() == Node.ELEMENT_NODE) {

                                            // An empty table element has no first child, which
                                            // throws and ends parsing through the outer catch.
                                            String tableId = tableNode.getChildNodes().item(0).getNodeValue();
                                            String tableCaption = null;

                                            //a filter with its own appId resolves tables against that app,
                                            //otherwise against the current app
                                            if (filter.getName() != null)
                                                tableCaption = StorageManager.getInstance().getTableService(filter.getName()).getTableNameById(tableId);
                                            else
                                                tableCaption = StorageManager.getInstance().getTableService(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()).getTableNameById(tableId);

                                            // Ids that do not resolve to a table name are skipped.
                                            if (tableCaption != null) {
                                                String key = tableCaption;
                                                tables.add(key);
                                            }
                                        }
                                    }
                                    filter.setItems(tables);
                                }
                            }else
                             {
                                 if(rfProp.getNodeName().equals("condition"))
                                 {
                                     // Only the first child node's value is used as the condition
                                     // text.
                                     filter.setCondition(rfProp.getChildNodes().item(0).getNodeValue());
                                 }
                             }
                        }
                    }
                    // A filter is added even when it carries nothing but an alias.
                    result.add(filter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Parses the file again on every call; nothing is cached.
     */
    public static ArrayList<QueryParams> getReplicationFilters(String obrolioAppId, boolean ignoreTable) {

        return parseReplicationFilters(obrolioAppId, ignoreTable);
    }
}
