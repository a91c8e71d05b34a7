/*
 * Turns ADD change events into a search-index update. handleChange looks up the search service
 * from ConfigFactory, collects one UpdateInfo per ADD event, and sends them all in a single
 * UpdateRequest tagged with the dimension string given at construction.
 */
package com.welmerix.rubix.nameid;

import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.search.ISearchService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddListener implements IChangeListener {

    private static Logger logger = LoggerFactory.getLogger(AddListener.class);

    private String genericDimensionStr;
    
    public AddListener(String genericDimensionStr) {
        super();
        this.genericDimensionStr = genericDimensionStr;
    }

    @Override
    public void handleChange(IChangeInfo changeInfo) {
        logger.debug("Received change event: {}", changeInfo);
        ISearchService searchService = ConfigFactory.getInstance().getBean(ISearchService.class);
        List<IChangeEvent> changeEvents = changeInfo.getChangeEvents();
        List<UpdateInfo> updateInfoList = new ArrayList<UpdateInfo>();
        for (IChangeEvent changeEvent : changeEvents) {
            if (changeEvent.getEventType() == EventType.ADD) {
                // For adds, the old-value slot carries the event id as text and the new-value slot
                // carries the added value.
                UpdateInfo updateInfo = new UpdateInfo(changeEvent.getId().toString(), changeEvent.getNewValue());
                updateInfoList.add(updateInfo);
            }
        }
        // The request is sent even when the batch held no ADD events; it then carries an empty
        // list.
        UpdateRequest updateRequest = new UpdateRequest(genericDimensionStr, updateInfoList);
        searchService.update(updateRequest);
    }

}
