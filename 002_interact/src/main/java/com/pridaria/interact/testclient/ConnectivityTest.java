/*
 * Tries to open a connection to the configured datasource. On success it records the database
 * product, driver name and driver version; on failure it records the JNDI name. The test's name
 * must already hold a MessageFormat pattern whose {0} takes the JNDI name.
 */
package com.pridaria.interact.testclient;

import com.pridaria.interact.dao.jdbc.DataSourceUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.text.MessageFormat;

/**
 * 
 * This class verifies if we are able to connect to the required datasource
 *
 */
public class ConnectivityTest extends BaseValidationTest
{

    /* (non-Javadoc)
     * @see com.pridaria.interact.testclient.BaseValidationTest#execute()
     */
    public void execute() throws Exception
    {
        Object[] arr = new Object[1];
        arr[0] = this.getConfig().getJndiName();
        this.setName(MessageFormat.format(this.getName(), arr));
        Connection conn = null;
        try {
            conn = ValidationHelper.getConnection(this.getConfig());
            this.validate(conn);
        }catch(Exception e){
            setSuccessfull(false);
            setFailureComments(getJndiName());
            return;
        }finally{
            // This runs on every path, including the early return, and conn may still be null
            // here.
            DataSourceUtil.closeConnection(conn, false);
        }
    }
    
    public void validate(Connection conn) throws Exception {
        if(conn == null){
            this.setSuccessfull(false);
            setFailureComments(getJndiName());
            return;
        }
        else
        {
            // The flag is set first so that the base setComments formats the success template with
            // {0} product, {1} driver and {2} version.
            this.setSuccessfull(true);
            DatabaseMetaData dbm = conn.getMetaData();
            this.setSuccessfullComments(dbm.getDatabaseProductName(), dbm.getDriverName(), dbm.getDriverVersion());
        }
    }
    
    public void setFailureComments(String jndiName) {
        Object[] objArray = new Object[1];
        objArray[0] = jndiName;
        super.setComments(objArray);        
    }
    
    public void setSuccessfullComments(String databaseName, String driver, String driverVersion) {
        Object[] objArray = new Object[3];
        objArray[0] = databaseName;
        objArray[1] = driver;
        objArray[2] = driverVersion;
        super.setComments(objArray);
    }
    

}
