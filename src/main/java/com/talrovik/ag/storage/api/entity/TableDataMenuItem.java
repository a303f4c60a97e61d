/*
 * Abstract menu item that adds two optional strings, an upload type and a file type, to
 * TableMenuItem; NON_NULL leaves either one out of the JSON when it is unset.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class TableDataMenuItem extends TableMenuItem
{
    private String uploadType;

    private String fileType;

    public void setUploadType(String uploadType)
    {
        this.uploadType = uploadType;
    }

    public String getUploadType()
    {
        return uploadType;
    }

    public String getFileType()
    {
        return fileType;
    }

    public void setFileType(String fileType)
    {
        this.fileType = fileType;
    }
}
