/*
 * Turns UPDATE change events into a search-index update. handleChange gets the search service from
 * ConfigFactory, puts each UPDATE event's old and new values into an UpdateInfo, and sends them as
 * one UpdateRequest for the dimension string given at construction.
 */
package com.welmerix.rubix.nameid;

import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.search.ISearchService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateListener implements IChangeListener {

    private static Logger logger = LoggerFactory.getLogger(UpdateListener.class);

    private String genericDimensionStr;
    
    public UpdateListener(String genericDimensionStr) {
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
            // ADD and REMOVE events are skipped here; AddListener handles adds.
            if (changeEvent.getEventType() == EventType.UPDATE) {
                UpdateInfo updateInfo = new UpdateInfo(changeEvent.getOldValue(), changeEvent.getNewValue());
                updateInfoList.add(updateInfo);
            }
        }
        // Sent even when the batch held no UPDATE events; the request then carries an empty list.
        UpdateRequest updateRequest = new UpdateRequest(genericDimensionStr, updateInfoList);
        searchService.update(updateRequest);
    }

}
