package com.talbetro.vddocumentcapture.activities;

import app.document.classification.DocumentClassificationBaseActivity;

/**
 * Classification screen fixed to portrait in the manifest.
 */
public class PortraitDocumentClassificationActivity extends DocumentClassificationBaseActivity {
}
