/*
 * Checks that a configured table exists in the datasource and, when required columns are given,
 * that it has all of them, then stores the outcome and an HTML-formatted comment in the inherited
 * BaseValidationTest state. execute names the test and sets the success and failure templates. A
 * blank table fails with failNoTable, and a table the helper rejects fails with the generic
 * template; otherwise execute goes on to the column check. The datasource must be set before
 * execute, since getConfig, getSchema and getJndiName all read through it.
 */
package com.pridaria.interact.testclient;

import java.util.ArrayList;
import java.util.List;

public class AudienceLevelTest extends BaseValidationTest {

    /**
     * {0} is the table and {1} the audience level, filled from objArray in execute; formatMsg
     * wraps each value in bold tags.
     */
    private final String testName = "Validating existence of table {0} for AudienceLevel {1}"; 

    /**
     * {0} is checkFlag, {1} the JNDI name and {2} the table name, which may be schema-qualified;
     * setInvalidTable fills them.
     */
    private final String fail = "Since {0} is enabled, check the datasource ponited by jndi {1} for existence of table {2}";

    private final String failNoTable = "Since {0} is enabled, a table must be specified in the datasource ponited by jndi {1}";

    private final String success = "None";
    
   
    private String audienceLevel;

    private String table;

    private String checkFlag;

    /**
     * A null or empty list skips the column check, so a table that exists passes.
     */
    private List<String> reqCols;

    /**
     * @return the reqCols
     */
    public List<String> getReqCols() {
        return reqCols;
    }

    /**
     * @param reqCols
     *            the reqCols to set
     */
    public void setReqCols(List<String> reqCols) {
        this.reqCols = reqCols;
    }

    /**
     * @return the audienceLevel
     */
    public String getAudienceLevel() {
        return audienceLevel;
    }

    /**
     * @param audienceLevel
     *            the audienceLevel to set
     */
    public void setAudienceLevel(String audienceLevel) {
        this.audienceLevel = audienceLevel;
    }

    /**
     * @return the table
     */
    public String getTable() {
        return table;
    }

    /**
     * @param table
     *            the table to set
     */
    public void setTable(String table) {
        this.table = table;
    }

    /**
     * @return the checkFlag
     */
    public String getCheckFlag() {
        return checkFlag;
    }

    /**
     * @param checkFlag
     *            the checkFlag to set
     */
    public void setCheckFlag(String checkFlag) {
        this.checkFlag = checkFlag;
    }

    public void execute() throws Exception
    {
        Object[] objArray = new Object[2];
        objArray[0] = this.table;
        objArray[1] = this.audienceLevel;
        
        //Set the success and failure messages
        setSuccess(success);
        setFailure(fail);
        
        // The name is set before any check so that it is present even when the test returns early.
        this.setName(formatMsg(testName, objArray));

        //check for a valid table
        if(this.getTable() == null || this.getTable().trim().length() < 1)
        {
            this.setFailure(failNoTable);
            this.setInvalidTable();        
            return;        
        }
        else
        {
            // On a false result the failure template is still the plain fail message with no
            // column suffix.
            boolean valid = ValidationHelper.isTableValid(this.getConfig(), this.getTable());
            if( !valid )
            {
                this.setInvalidTable();
                return;
            }
        }
        checkForMissingCols();
    }
    
    private void checkForMissingCols() throws Exception{
        //check for missing cols
        if(reqCols != null && !reqCols.isEmpty()){
            List<String> missingCols = new ArrayList<String>();
            List<String> actualCols = ValidationHelper.getColumns(this.getConfig(), this.getTable());
            for(String col:reqCols){
                // Only the required name is upper-cased, so a match depends on getColumns
                // returning upper-case names; for example "ICID" matches only a listed ICID.
                if(!actualCols.contains(col.toUpperCase()))
                    missingCols.add(col);
            }
            
            if(missingCols.isEmpty()){
                this.setValid();
            }
            else{
                // For missing columns A and B this builds ".<br>Missing Required Columns(A,B)".
                // missingCols is non-empty here, so a trailing comma always exists for setCharAt
                // to turn into ')'.
                StringBuilder mcols = new StringBuilder("");
                mcols.append(".<br>Missing Required Columns(");
                for(String mcol:missingCols){
                    mcols.append(mcol+",");
                }
                mcols.setCharAt(mcols.length()-1,')');
                // The suffix is appended to the template before setInvalidTable formats it, so it
                // goes through MessageFormat along with the rest.
                this.setFailure(this.getFailure()+mcols.toString());
                this.setInvalidTable();
            }
        }
        else{
            this.setValid();
        }
    }
    
    private void setValid()
    {
        // The flag is set before setComments because the base method picks the success or failure
        // template from it.
        this.setSuccessfull(true);
        this.setComments();        
    }
    
    private void setInvalidTable()
    {
        this.setSuccessfull(false);
        String tableName = this.getTable();
        // The schema prefix is added only when the schema is non-blank and the table has no dot:
        // schema S with table T gives "S.T", while "X.T" is kept as it is.
        if(this.getSchema() != null && this.getSchema().trim().length() > 0)
        {
            // A null table is left as it is; the blank-table branch sets failNoTable, which has
            // no {2}, so the qualified name goes unused there.
            if(tableName != null && tableName.indexOf(".") < 0)
                tableName = this.getSchema() + "." + tableName;
        }
        Object[] objArrayfail = new Object[3];
        objArrayfail[0] = checkFlag;
        objArrayfail[1] = this.getJndiName();
        objArrayfail[2] = tableName;
        this.setComments(objArrayfail);
    }

}
