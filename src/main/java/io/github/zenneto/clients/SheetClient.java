/*
 * Wraps a Sheets v4 service client for reading a whole spreadsheet or one value range, and for
 * appending or overwriting cell values. The service is built once in the constructor, with a root
 * URL that the system property in BaseGoogleClient can replace, and each method sends a single
 * request through it. Both writes use the RAW input option, so strings are stored exactly as given
 * rather than parsed into numbers, dates or formulas.
 */
package io.github.zenneto.clients;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.AppendValuesResponse;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.UpdateValuesResponse;
import com.google.api.services.sheets.v4.model.ValueRange;

import java.io.IOException;

public class SheetClient extends BaseGoogleClient<Sheets> {

    private final Sheets service;

    public SheetClient(Credential credential, String applicationName) {
        super(credential, applicationName);
        try {
            final NetHttpTransport httpTransport = GoogleNetHttpTransport
                    .newTrustedTransport();
            final JsonFactory jsonFactory = JacksonFactory
                    .getDefaultInstance();

            this.service = new Sheets.Builder(httpTransport, jsonFactory, credential)
                    .setRootUrl(rootUrl(Sheets.DEFAULT_ROOT_URL))
                    .setApplicationName(applicationName)
                    .build();
        } catch (Exception e) {
            // Setup failures become unchecked, so callers never hold a client that lacks a
            // service.
            throw new RuntimeException(
                    "There was an error initializing " +
                            "io.github.zenneto.clients.SheetClient",
                    e);
        }
    }


    public Spreadsheet getSheet(String spreadsheetId) throws IOException {
        return service.spreadsheets().get(spreadsheetId).execute();
    }

    public ValueRange getValueRange(String spreadsheetId, String range) throws IOException {
        // The range uses A1 notation, such as "Sheet1!A1:C10", and the result holds those cells'
        // values row by row.
        return service.spreadsheets().values().get(spreadsheetId, range).execute();
    }

    public AppendValuesResponse appendRawRow(
            String spreadsheetId,
            String sheetName,
            ValueRange content
    ) throws IOException {
        // Passing only the sheet name as the range lets the API find the table in that sheet and
        // add content after its last row.
        return service.spreadsheets().values()
                .append(spreadsheetId, sheetName, content)
                .setValueInputOption("RAW")
                .execute();
    }

    public UpdateValuesResponse updateRaw(
            String spreadsheetId,
            String range,
            ValueRange content)
            throws IOException {
        // Overwrites the cells starting at range with content's rows, unlike appendRawRow, which
        // adds rows below existing data.
        return service.spreadsheets().values().update(spreadsheetId, range, content)
                .setValueInputOption("RAW").execute();
    }

}
