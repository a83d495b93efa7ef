/*
 * Exercises SheetClient against one spreadsheet, using a credential limited to the spreadsheets
 * scope. It prints the title and ID of every sheet, then overwrites one whole row of the named
 * sheet with raw values. Last, it appends the same values as a new row. Both writes use the same
 * sheet name.
 */
package io.github.zenneto.examples;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.ValueRange;
import com.google.common.collect.ImmutableSet;

import io.github.zenneto.clients.SheetClient;
import io.github.zenneto.credentials.Credentials;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

public class SheetClientExample {

  /**
   * Every read and write below targets this spreadsheet.
   */
  private static final String SPREAD_SHEET_ID = "1LEDbSMcQjH4XEb5E6HGAqSxX4TvorbMX2z7yQe98d9w";

  public static void main(String[] args) throws IOException, GeneralSecurityException {

    Credential credential = Credentials.create("/jdoe-amp9-client-secret.json",
        "tokens", ImmutableSet.of("https://www.googleapis.com/auth/spreadsheets"));
    SheetClient sheetClient = new SheetClient(credential, "app");

    Spreadsheet spreadsheet = sheetClient.getSheet(SPREAD_SHEET_ID);
    for (Sheet sheet : spreadsheet.getSheets()) {
      System.out.println(sheet.getProperties().getTitle());
      System.out.println(sheet.getProperties().getSheetId());
      // The returned range is not kept, and the range name is fixed, so each pass reads the same
      // sheet.
      sheetClient.getValueRange(SPREAD_SHEET_ID, "Spotify");

      System.out.println();
    }


    // Each inner list is one row, and the empty string keeps the fourth value in the fourth
    // column.
    ValueRange valueRangeToUpdate = new ValueRange();
    valueRangeToUpdate.setValues(
        Arrays.asList(
            Arrays.asList("1", "2", "", "3")));

    String sheetName = "Spotify";
    // With 2 here, the range built below is the sheet name followed by !3:3, which covers all of
    // row three.
    int insertIndex = 2;
    // Sheet rows are 1-based, so the zero-based index is shifted by one.
    sheetClient.updateRaw(SPREAD_SHEET_ID, sheetName + "!" + (insertIndex + 1) + ":" + (insertIndex + 1), valueRangeToUpdate);


    System.out.println();
    ValueRange valueRangeToAppend = new ValueRange();
    valueRangeToAppend.setValues(
        Arrays.asList(
            Arrays.asList("1", "2", "", "3")));
    // Only the sheet name is given as the range, so the Sheets API chooses where the appended row
    // lands, after the existing data.
    sheetClient.appendRawRow(SPREAD_SHEET_ID, sheetName, valueRangeToAppend);
    System.out.println();
  }


}
