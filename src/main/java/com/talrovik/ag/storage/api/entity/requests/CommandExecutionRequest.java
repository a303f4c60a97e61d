/*
 * ModificationRequest carrying a command with a message, a subject and an optional attached file
 * name. It is serialized by Jackson under fixed property names, with null fields omitted, and
 * getSubType always reports SUB_TYPE.
 */
package com.talrovik.ag.storage.api.entity.requests;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request type for executing a command, optionally with an attached file.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CommandExecutionRequest extends ModificationRequest {
    public static final String SUB_TYPE = "commandExecution";

    @JsonProperty("command")
    private String command;

    @JsonProperty("message")
    private String message;

    @JsonProperty("subject")
    private String subject;

    @JsonProperty("fileName")
    private String fileName;

    /**
     * Default constructor for deserialization.
     */
    private CommandExecutionRequest() {
        // Private, so only reflection such as Jackson's can use it. It passes a new AgUser, no
        // device and timeCheating false to the parent.
        super(new AgUser(), null, false);
    }

    public CommandExecutionRequest(String command, String message, String subject, AgUser user, String device,
                                   boolean timeCheating) {
        super(user, device, timeCheating);
        // fileName is not a constructor argument. It is set only through setFileName, and stays
        // null, and so is omitted from the JSON, when no file is attached.
        this.command = command;
        this.message = message;
        this.subject = subject;
    }

    public String getCommand() {
        return command;
    }

    public String getMessage() {
        return message;
    }

    public String getSubject() {
        return subject;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getSubType() {
        return SUB_TYPE;
    }
}
