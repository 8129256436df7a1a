/*
 * Geocodes a batch of free-text queries through the Bing Spatial Data Services geocode dataflow,
 * which runs as an asynchronous job in three steps. callAPI creates the shared client field on
 * first use. createJob then uploads the queries as a CSV batch and returns the job URL from the
 * Location header. checkStatus is polled once a second until an output link appears or the job is
 * aborted, and fetchResults downloads the succeeded CSV and places each row by its Id. The
 * resulting list holds one Coord per query in the set's iteration order and is handed to fillCache
 * together with the queries.
 */
package com.daltetra.dip.shaker.processors.geo;

import com.daltetra.dip.input.formats.csv.RFC4180CSVParser;
import com.daltetra.dip.input.stream.InputStreamLineReader;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.Header;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.StatusLine;
import com.daltetra.dss.shadelib.org.apache.http.client.HttpClient;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.entity.InputStreamEntity;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeocoderBing extends Geocoder {

  private GeocoderBing() {
  }

  /**
   * Holder idiom: the instance is created when getInstance first loads this class, and JVM class
   * initialisation makes that happen once.
   */
  private static class SingletonHolder {
    private final static GeocoderBing instance = new GeocoderBing();
  }

  public static GeocoderBing getInstance() {
    return SingletonHolder.instance;
  }

  @Override
  protected int getLimit() {
    return 15;
  }

  /**
   * Column positions of the Id, query, latitude and longitude fields, matching the header written
   * by createJob. fetchResults reads result rows by these positions.
   */
  final int posId = 0;
  final int posQuery = 1;
  final int posLat = 2;
  final int posLon = 3;

  /**
   * Created on the first callAPI and reused by later calls. Only createJob uses it, while
   * checkStatus and fetchResults each open and shut down their own client.
   */
  HttpClient client;

  /**
   * Writes one CSV row per query, using the query's position in the set as its Id and leaving the
   * latitude and longitude fields empty. For example, {"Paris", "a \"b\""} gives `0,"Paris",,` and
   * `1,"a ""b""",,`. fetchResults uses that Id as the index into its result array.
   */
  private String createJob(LinkedHashSet<String> queries) throws Exception {
    StringBuilder sb = new StringBuilder();
    sb.append("Bing Spatial Data Services, 2.0\n");
    sb.append("Id,GeocodeRequest/Query,GeocodeResponse/Point/Latitude,GeocodeResponse/Point/Longitude\n");
    int i = 0;
    for (String q : queries) {
      // quotes inside a quoted CSV field are doubled
      sb.append(i + ",\"" + q.replace("\"", "\"\"") + "\",,\n");
      i++;
    }
    String csvQueries = sb.toString();
    String contentType = "text/plain; charset=UTF8";
    URIBuilder uriBuilder = new URIBuilder();
    uriBuilder.setScheme("https").setHost("spatial.virtualearth.net").setPath("/REST/v1/dataflows/geocode").addParameter("input", "csv")
        .addParameter("key", apiKey);
    URI uri = uriBuilder.build();
    logger.debug("URI bing job creation: " + uri.getScheme() + "://" + uri.getHost() + uri.getPath());
    HttpPost httppost = new HttpPost(uri);
    logger.debug("QUERY " + csvQueries);
    InputStream batchStream = new ByteArrayInputStream(csvQueries.getBytes(StandardCharsets.UTF_8));
    // A length of -1 marks the content length as unknown to HttpClient.
    InputStreamEntity batchFile = new InputStreamEntity(batchStream, -1);
    httppost.setEntity(batchFile);
    httppost.setHeader("Content-Type", contentType);
    HttpResponse response = client.execute(httppost);
    try {
      StatusLine statusLine = response.getStatusLine();
      // Job creation counts as successful only on 201. A 503 gets its own message about too many
      // pending jobs, and any other status includes the response body in the exception.
      if (statusLine.getStatusCode() != 201) {
        if (statusLine.getStatusCode() == 503) {
          throw new Exception(
              "Bing API error: " + statusLine.getStatusCode() + ": " + statusLine.getReasonPhrase() + ". Number of pending geocode dataflow jobs is exceeded.");
        }
        throw new Exception("Bing API error: " + statusLine.getStatusCode() + ": " + statusLine.getReasonPhrase() + ": "
            + new String(IOUtils.toByteArray(response.getEntity().getContent()), "utf8"));
      }
      logger.info("Bing job created successfully");
      // The Location header holds the job URL that checkStatus polls; only the first such header
      // is used.
      Header[] dataflowJobLocation = response.getHeaders("Location");
      if (dataflowJobLocation == null || dataflowJobLocation.length == 0) {
        throw new Exception("The 'Location' header is missing from the HTTP response when creating a geocode job.");
      }
      return dataflowJobLocation[0].getValue();
    } finally {
      // Releases the connection on both the return and the exception paths.
      httppost.releaseConnection();
    }
  }

  /**
   * Status and output links read from one status poll; a link stays null until the job publishes
   * it.
   */
  static class DownloadDetails {
    public String jobStatus;
    public String succeededlink;
    public String failedlink;
  }

  /**
   * Throws on a non-200 status. Returns null on an empty body, and callAPI treats null as not ready
   * yet. The links stay null until the job publishes an output link. Only the first resource of the
   * first resource set is read. A missing JSON field throws and ends the polling.
   */
  private DownloadDetails checkStatus(String dataflowJobLocation) throws Exception {
    DefaultHttpClient client = new DefaultHttpClient();
    client.addRequestInterceptor(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
    DownloadDetails statusDetails = new DownloadDetails();
    statusDetails.jobStatus = "Pending";
    URI uri = new URI(dataflowJobLocation + "?key=" + apiKey + "&output=json");
    HttpGet httpget = new HttpGet(uri);
    try {
      HttpResponse response = client.execute(httpget);
      StatusLine statusLine = response.getStatusLine();
      if (statusLine.getStatusCode() != 200) {
        throw new Exception("An HTTP error status code was encountered when checking job status.");
      }
      HttpEntity entity = response.getEntity();
      if (entity == null) {
        logger.error("Bing API error : empty response");
        return null;
      }
      InputStreamReader reader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8);
      String read = IOUtils.toString(reader);
      JSONObject json = new JSONObject(read);
      statusDetails.jobStatus = json.getString("statusDescription");
      JSONArray links = json.getJSONArray("resourceSets").getJSONObject(0).getJSONArray("resources").getJSONObject(0).getJSONArray("links");
      for (int i = 0; i < links.length(); i++) {
        // A link is taken only when its role is "output". Its name then selects the succeeded or
        // the failed link, and if several match, the last one wins.
        if (links.getJSONObject(i).getString("role").equals("output") && links.getJSONObject(i).getString("name").equals("succeeded")) {
          statusDetails.succeededlink = links.getJSONObject(i).getString("url");
        }
        if (links.getJSONObject(i).getString("role").equals("output") && links.getJSONObject(i).getString("name").equals("failed")) {
          statusDetails.failedlink = links.getJSONObject(i).getString("url");
        }
      }
      return statusDetails;
    } finally {
      httpget.releaseConnection();
      // Each poll shuts down its own connection manager, so no connection carries over between
      // polls.
      client.getConnectionManager().shutdown();
    }

  }

  /**
   * With no succeeded link (failed-only or aborted), returns empty Coords for every query.
   * Otherwise it skips the two header lines and stores each row at the index given by its Id, then
   * fills the gaps with empty Coords. For example, size 3 with rows for Ids 0 and 2 gives [coord0,
   * Coord(), coord2]. An Id of size or more throws ArrayIndexOutOfBoundsException.
   */
  private List<Geocoder.Coord> fetchResults(DownloadDetails dd, int size) throws Exception {
    if (dd.succeededlink == null) {
      return emptyCoords(size);
    }
    DefaultHttpClient client = new DefaultHttpClient();
    client.addRequestInterceptor(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
    URI uri = new URI(dd.succeededlink + "?key=" + apiKey);
    logger.info("URI fetch results:" + dd.succeededlink);
    HttpGet httpget = new HttpGet(uri);
    try {
      HttpResponse response = client.execute(httpget);
      StatusLine statusLine = response.getStatusLine();
      if (statusLine.getStatusCode() != 200) {
        throw new Exception("An HTTP error status code was encountered when checking job status.");
      }
      HttpEntity entity = response.getEntity();
      if (entity == null) {
        logger.error("Bing API error : empty response");
        return null;
      }
      InputStreamLineReader isReader = new InputStreamLineReader(entity.getContent(), "utf-8");
      RFC4180CSVParser reader = new RFC4180CSVParser(isReader, ',');
      List<String> line = new ArrayList<>();
      Geocoder.Coord[] res = new Geocoder.Coord[size];
      reader.next(line);
      reader.next(line);
      while (reader.next(line)) {
        logger.info("LINE " + JSON.log(line));
        // Double.parseDouble throws NumberFormatException on an empty latitude or longitude field,
        // which ends the whole fetch.
        Geocoder.Coord c = new Geocoder.Coord(Double.parseDouble(line.get(posLat)), Double.parseDouble(line.get(posLon)), null);
        res[Integer.parseInt(line.get(posId))] = c;
      }
      for (int i = 0; i < size; i++) {
        if (res[i] == null) {
          res[i] = new Geocoder.Coord();
        }
      }
      return Arrays.asList(res);
    } finally {
      httpget.releaseConnection();
      client.getConnectionManager().shutdown();
    }

  }

  /**
   * Runs the steps in a fixed order: create the job, check its status once, and keep polling every
   * second while no link is present. It then fetches the results and caches them, and any
   * exception from these steps propagates to the caller.
   */
  @Override
  public List<Geocoder.Coord> callAPI(LinkedHashSet<String> queries) throws Exception {
    if (client == null) {
      DefaultHttpClient defaultClient = new DefaultHttpClient();
      defaultClient.addRequestInterceptor(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
      client = defaultClient;
    }
    logger.info("MapQuest geocoding API call for a batch of " + queries.size() + " queries.");
    List<Geocoder.Coord> res = null;
    String url = createJob(queries);
    logger.info("Url bing job status : " + url);
    DownloadDetails dd = checkStatus(url);
    // Keeps polling until either a succeeded or a failed link is present, or the job is aborted. A
    // null status counts as not ready.
    while (dd == null || (dd.succeededlink == null && dd.failedlink == null && !dd.jobStatus.equals("Aborted"))) {
      logger.info("Checking status ...");
      DKUtils.unsafeSleep(1000);
      dd = checkStatus(url);
      logger.info("STATUS " + JSON.log(dd));
    }
    // An abort is only logged. fetchResults still runs and gives empty Coords when no succeeded
    // link exists.
    if (dd.jobStatus.equals("Aborted")) {
      logger.error("Job has been aborted");
    }
    res = fetchResults(dd, queries.size());
    // The queries and res line up by position, because Ids were assigned in the set's iteration
    // order.
    fillCache(queries, res);
    return res;
  }

}
