/*
 * Stand-in for the OkGo 3 HTTP library, which no registry here serves: the transfer progress type
 * of the upload/download callbacks. This stand-in reports no progress, so it carries nothing.
 */
package com.lzy.okgo.model;

public class Progress {
}
