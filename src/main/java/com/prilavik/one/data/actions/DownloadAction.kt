package com.prilavik.one.data.actions

/**
 * An action that downloads a micro-app, which MicroAppActivity loads when it opens it.
 */
interface DownloadAction : OpenAppAction
