package com.telbeto.veritak.models;

/**
 * A document file found on the device: size in KB and last-modified time in milliseconds.
 */
public
class DocItem
{
    public int id;
    public String fileName;
    public int fileSize;
    public String path;
    public long fileDate;

    public DocItem(int id, String fileName, int fileSize, String path, long fileDate)
    {
        this.id = id;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.path = path;
        this.fileDate = fileDate;
    }
}
