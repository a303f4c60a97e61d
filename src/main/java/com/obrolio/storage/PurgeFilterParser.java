/*
 * Reads purgeFilter elements from configuration.xml in the database folder and turns each into a
 * FilterExpression. The appId element's id attribute becomes the name, table ids under tables are
 * resolved to table names, and the condition text becomes the expression. Each call to
 * getPurgeFilters parses the file again, with no caching. A missing file gives an empty list and
 * an error dialog, unless the current app id is null or contains "$defaultApp". A parse exception
 * is printed, and the filters added so far are returned.
 */
package com.obrolio.storage;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.storage2.AppFiles;
import com.obrolio.resources.ResourceManager;
import com.obrolio.storage.query.FilterExpression;
import com.obrolio.utils.DialogHelper;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class to parse and get purge filters
 */

public class PurgeFilterParser {

    private static ArrayList<FilterExpression> parsePurgeFilters()
    {
        ArrayList<FilterExpression> result = new ArrayList<FilterExpression>();

        File configurationXml = AppFiles.INSTANCE.getDatabaseFolder().child("configuration.xml");

        if(configurationXml == null || !configurationXml.exists()){
            if(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId() != null && !ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId().contains("$defaultApp") ) {
                DialogHelper.showErrorDialogWithOptions(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxConfigurationXmlReplicationFiltersMissingConfigXml"), true, true);
            }
            return result;
        }
        try {

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(configurationXml);

            //optional, but recommended
            doc.getDocumentElement().normalize();

            // getElementsByTagName searches the whole document, so only the first purgeFilters
            // element is read, wherever it is nested.
            Node replicationFilters = doc.getElementsByTagName("purgeFilters").item(0);

            //no purge filters defined
            if(replicationFilters == null) {
                return result;
            }

            if(replicationFilters.getChildNodes() == null)
            {
                return result;
            }

            FilterExpression filter;//purge filter

            // Child nodes include whitespace text nodes, which the ELEMENT_NODE check skips.
            for(int i = 0; i < replicationFilters.getChildNodes().getLength(); i++)
            {
                Node rf = replicationFilters.getChildNodes().item(i);
                if (rf.getNodeType() == Node.ELEMENT_NODE)
                {
                    if(!rf.getNodeName().equals("purgeFilter"))
                        continue;

                    filter = new FilterExpression();

                    for(int j = 0; j < rf.getChildNodes().getLength(); j++)
                    {
                        Node rfProp = rf.getChildNodes().item(j);
                        if(rfProp.getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element eElement = (Element) rfProp;
                            // Order matters inside a purgeFilter. If appId comes after tables, the
                            // name is still null while tables are resolved, so they are looked up
                            // against the current app instead.
                            if(eElement.getNodeName().equals("appId"))
                            {
                                filter.setName(eElement.getAttribute("id"));
                            }else if( eElement.getNodeName().equals("tables")){
                                //cycle through tables ids
                                ArrayList<String> tables = new ArrayList<String>();
                                for(int z = 0; z < eElement.getChildNodes().getLength(); z++)
                                {
                                    Node tableNode = eElement.getChildNodes().item(z);
                                    if(tableNode.getNodeType() == Node.ELEMENT_NODE){

                                        // Takes the text of the table element's first child. An
                                        // empty table element has no child, which throws and ends
                                        // parsing through the outer catch.
                                        String tableId = tableNode.getChildNodes().item(0).getNodeValue();
                                        String tableCaption = null;

                                        //a filter with its own appId resolves tables against that app,
                                        //otherwise against the current app
                                        if(filter.getName() != null)
                                            tableCaption = StorageManager.getInstance().getTableService(filter.getName()).getTableNameById(tableId);
                                        else
                                            tableCaption = StorageManager.getInstance().getTableService(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()).getTableNameById(tableId);

                                        // Table ids with no matching table name are dropped
                                        // without any log.
                                        if(tableCaption != null)
                                        {
                                            String key = tableCaption;
                                            tables.add(key);
                                        }
                                    }
                                }
                                // A tables element with no resolvable ids sets an empty list.
                                filter.setValues(tables);

                            }else
                            {
                                if(rfProp.getNodeName().equals("condition"))
                                {
                                    // Only the first child node's value is used as the condition
                                    // text.
                                    filter.setExpression(rfProp.getChildNodes().item(0).getNodeValue());
                                }
                            }
                        }
                    }
                    // A filter is added even when it has no appId, tables or condition.
                    result.add(filter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static ArrayList<FilterExpression> getPurgeFilters() {

        return parsePurgeFilters();
    }
}
