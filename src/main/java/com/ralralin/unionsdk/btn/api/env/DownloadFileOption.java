package com.ralralin.unionsdk.btn.api.env;

/**
 * Option for file downloads, handed to the event handler.
 */
public class DownloadFileOption {
}
