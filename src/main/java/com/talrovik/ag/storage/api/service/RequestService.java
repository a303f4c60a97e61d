/*
 * Declares request-based operations for creating, updating and deleting entries, and for recording
 * command executions, remote confirmations and reports, each done for a given user. The nested
 * ModifyRequestState is a mutable value holder for a modify request's id, its StateInfo and a
 * touched flag. It compares by all three fields.
 */
package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.error.DetailedException;
import com.talrovik.ag.storage.api.error.GenericException;
import com.talrovik.ag.storage.api.error.ProcessException;
import com.talrovik.ag.storage.api.error.StorageException;
import com.talrovik.ag.storage.api.error.ValidationError;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.entity.requests.CommandExecutionRequest;
import com.talrovik.ag.storage.api.entity.requests.CreateEntryRequest;
import com.talrovik.ag.storage.api.entity.requests.UpdateEntryRequest;
import com.talrovik.ag.storage.couch.stream.AttachmentSource;

import java.util.Map;

public interface RequestService
{

    /**
     * The three states a modify request can report through ModifyRequestState.
     */
    public enum StateInfo
    {
        DOES_NOT_EXIST,
        DELETED,
        IN_PROGRESS
    }

    /**
     * Every field has a setter, so a state used as a hash key must not change while stored, or its
     * hash code changes.
     */
    public static class ModifyRequestState
    {
        private String id;

        private StateInfo stateInfo;

        private boolean touched;


        public ModifyRequestState(final String id, final StateInfo stateInfo, final boolean touched)
        {
            this.id = id;
            this.stateInfo = stateInfo;
            this.touched = touched;
        }


        public String getId()
        {
            return this.id;
        }


        public StateInfo getStateInfo()
        {
            return this.stateInfo;
        }


        public boolean isTouched()
        {
            return this.touched;
        }


        /**
         * Two states are equal only when both sides accept each other through canEqual and id,
         * state and touched all match, with null ids or states equal only to null.
         */
        @Override
        public boolean equals(final Object o)
        {
            if (o == this)
                return true;
            if (!(o instanceof ModifyRequestState))
                return false;
            final ModifyRequestState other = (ModifyRequestState) o;
            // Asking the other object's canEqual lets a subclass that overrides it refuse
            // equality, which keeps equals symmetric.
            if (!other.canEqual((Object) this))
                return false;
            final Object this$id = this.getId();
            final Object other$id = other.getId();
            if (this$id == null ? other$id != null : !this$id.equals(other$id))
                return false;
            final Object this$stateInfo = this.getStateInfo();
            final Object other$stateInfo = other.getStateInfo();
            if (this$stateInfo == null ? other$stateInfo != null : !this$stateInfo.equals(other$stateInfo))
                return false;
            if (this.isTouched() != other.isTouched())
                return false;
            return true;
        }


        protected boolean canEqual(final Object other)
        {
            return other instanceof ModifyRequestState;
        }


        /**
         * Mixes the same three fields that equals compares, so equal states give equal hashes.
         */
        @Override
        public int hashCode()
        {
            final int PRIME = 59;
            int result = 1;
            final Object $id = this.getId();
            result = result * PRIME + ($id == null ? 43 : $id.hashCode());
            final Object $stateInfo = this.getStateInfo();
            result = result * PRIME + ($stateInfo == null ? 43 : $stateInfo.hashCode());
            // Example with null id, null state and touched true: 1*59+43=102, 102*59+43=6061,
            // 6061*59+79=357678.
            result = result * PRIME + (this.isTouched() ? 79 : 97);
            return result;
        }


        public void setId(final String id)
        {
            this.id = id;
        }


        public void setStateInfo(final StateInfo stateInfo)
        {
            this.stateInfo = stateInfo;
        }


        public void setTouched(final boolean touched)
        {
            this.touched = touched;
        }


        @Override
        public String toString()
        {
            return "RequestService.ModifyRequestState(id=" + this.getId() + ", stateInfo=" + this.getStateInfo() + ", touched=" + this.isTouched() + ")";
        }
    };

    CreateEntryRequest addEntry(Table table, Map<String, Object> values, AgUser userId, String nodeName) throws StorageException, DetailedException;


    /**
     * Unlike the other entry operations, deletion declares GenericException and ValidationError
     * instead of StorageException.
     */
    void deleteEntryById(final String id, final AgUser userId) throws GenericException, ValidationError;


    String addEntry(String comment, Map<String, Object> values, AgUser userId) throws StorageException, DetailedException, ProcessException;


    UpdateEntryRequest updateEntryValues(String id, String revision, Map<String, Object> values, AgUser loggedUser, final String rev) throws StorageException, GenericException, DetailedException, ProcessException;



    /**
     * Returns the created command request, while the remote-confirm and report calls below return
     * nothing.
     */
    CommandExecutionRequest addCommandExecution(String userId, String appId, String type, AttachmentSource attachment, String nodeName, AgUser loggedUser, String comment);


    void addRemoteConfirmRequest(String userId, String appId, String rev, String docId, String command, String taskId, String method, String comment, AgUser loggedUser);


    void addReport(String userId, String comment, AgUser loggedUser);
}
