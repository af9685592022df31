/*
 * Static helpers that read a file, write a string to a file, drain an InputStream, test whether an
 * asset exists and read an asset to text. Each helper catches its own IOException, so the caller
 * gets a fallback value instead of an exception. Every read goes line by line through a
 * BufferedReader. readFromFile and readAssetToString join lines with no separator, while
 * inputStreamToString keeps a newline after each line. No state is shared between calls.
 */
package com.aldenor.orpheodroidutils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class IO {

    public static String readFromFile(String filePath) {

        // Stays "" when the file is missing or unreadable, so to the caller an empty file and a
        // failed read look the same.
        String ret = "";

        try {
            File f = new File(filePath);

            InputStream inputStream = new FileInputStream(f);
            // Decodes with the platform default charset, unlike readAssetToString, which fixes
            // UTF-8.
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            while ((receiveString = bufferedReader.readLine()) != null) {
                // Line terminators are dropped, so a file holding "a\nb" comes back as "ab".
                stringBuilder.append(receiveString);
            }

            inputStream.close();
            ret = stringBuilder.toString();
        }
        catch (FileNotFoundException e) {
            Log.d("IO", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.d("IO", "Can not read file: " + e.toString());
        }

        return ret;
    }

    public static void writeToFile(String filePath, String data) {
        Log.d("IO", "writeToFile");
        try {
            File file = new File(filePath);
            Log.d("IO", "file " + file.getAbsolutePath());
            // createNewFile does nothing if the file already exists, and the FileOutputStream then
            // truncates it, so earlier contents are replaced rather than appended to.
            file.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(file);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Returns null on a read error and "" for an empty stream. Every line, the last included, gets
     * a trailing '\n', so "a\nb" becomes "a\nb\n". The stream is closed on success.
     */
    public static String inputStreamToString(InputStream is) {
        BufferedReader br = new BufferedReader(new  InputStreamReader(is));
        String line;
        StringBuilder response = new StringBuilder();
        try {
            while ((line = br.readLine()) != null) {
                response.append(line);
                response.append('\n');
            }
            br.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return response.toString();
    }


    /**
     * Opens the asset only to probe for it. Any IOException from open counts as absent, and the
     * stream is closed in finally.
     */
    public static boolean isAssetExists(Context context, String name) {
        boolean result = true;
        AssetManager am = context.getResources().getAssets();
        InputStream is = null;
        try {
            is = am.open(name);
        } catch(IOException e) {
            result = false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Reads as UTF-8 and drops line breaks. An exception keeps whatever was appended before it, so
     * a missing asset yields "".
     */
    public static String readAssetToString(Context context, String name) {
        StringBuilder body = new StringBuilder();
        BufferedReader bis = null;
        try
        {
            InputStream is = context.getAssets().open(name);
            bis = new BufferedReader(
                    new InputStreamReader(is, StandardCharsets.UTF_8));
            String line;
            while ((line = bis.readLine()) != null) {
                body.append(line);
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return body.toString();
    }
}
