<%@ page contentType="text/html; charset=UTF-8" session="true" %>
<!DOCTYPE html>
<html>
<head><title>Interact runtime: test client</title></head>
<body>
<h1>Test client</h1>
<p>Runs the checked calls, in this order, through the chosen transport. Name-value lists are
<code>name,value,type;name,value,type</code> with type string, numeric or datetime.</p>
<form method="post" action="<%= request.getContextPath() %>/servlet/TestClientServlet">
  <input type="hidden" name="tc" value="1">
  <fieldset><legend>Transport</legend>
    <select name="api">
      <option>Java</option><option>REST</option><option>SOAP</option><option>JavaScript</option><option>JMS</option>
    </select>
    <label>Runtime URL (empty: this server) <input type="text" name="serviceUrl" size="60"></label>
    <label>API user <input type="text" name="m_user_name"></label>
    <label>API password <input type="password" name="m_user_password"></label>
  </fieldset>
  <fieldset><legend><label><input type="checkbox" name="checkStartSession"> startSession</label></legend>
    <label>Session ID <input type="text" name="ss_sessionId"></label>
    <label><input type="checkbox" name="relyOnOldSession" value="true"> rely on an existing session</label>
    <label><input type="checkbox" name="ss_isDebug" value="true"> debug</label><br>
    <label>Interactive channel <input type="text" name="ic"></label>
    <label>Audience level <input type="text" name="audienceLevel" value="Customer"></label>
    <label>Audience ID <input type="text" name="audienceId" value="CustomerID,1,numeric" size="30"></label><br>
    <label>Parameters <input type="text" name="ss_parameters" size="60"></label>
  </fieldset>
  <fieldset><legend><label><input type="checkbox" name="checkGetOffers"> getOffers</label></legend>
    <label>Session ID <input type="text" name="go_sessionId"></label>
    <label>Interaction point <input type="text" name="go_ipoint"></label>
    <label>Number of offers <input type="text" name="offersRequested" value="5" size="3"></label>
  </fieldset>
  <fieldset><legend><label><input type="checkbox" name="checkGetOffersForMultiIPs"> getOffersForMultipleInteractionPoints</label></legend>
    <label>Session ID <input type="text" name="gop_sessionId"></label>
    <label>Request details <input type="text" name="requestDetail" size="80"></label>
  </fieldset>
  <fieldset><legend><label><input type="checkbox" name="checkPostEvent"> postEvent</label></legend>
    <label>Session ID <input type="text" name="pe_sessionId"></label>
    <label>Event <input type="text" name="event"></label>
    <label>Parameters <input type="text" name="parameters" size="60"></label>
  </fieldset>
  <fieldset><legend><label><input type="checkbox" name="checkSetAudience"> setAudience</label></legend>
    <label>Session ID <input type="text" name="sa_sessionId"></label>
    <label>Audience level <input type="text" name="sa_audienceLevel"></label>
    <label>Audience ID <input type="text" name="sa_audienceId"></label>
    <label>Parameters <input type="text" name="sa_parameters" size="60"></label>
  </fieldset>
  <fieldset><legend><label><input type="checkbox" name="checkGetProfiles"> getProfile</label></legend>
    <label>Session ID <input type="text" name="gp_sessionId"></label>
  </fieldset>
  <fieldset><legend><label><input type="checkbox" name="checkSetDebug"> setDebug</label></legend>
    <label>Session ID <input type="text" name="sd_sessionId"></label>
  </fieldset>
  <fieldset><legend><label><input type="checkbox" name="checkEndSession"> endSession</label></legend>
    <label>Session ID <input type="text" name="es_sessionId"></label>
  </fieldset>
  <fieldset><legend><label><input type="checkbox" name="checkGetVersion" checked> getVersion</label></legend></fieldset>
  <p><input type="submit" value="Run"></p>
</form>
</body>
</html>
