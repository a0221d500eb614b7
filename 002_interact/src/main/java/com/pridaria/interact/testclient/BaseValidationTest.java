package com.pridaria.interact.testclient;

import com.pridaria.interact.configuration.bean.DataSourceConfig;

import java.text.MessageFormat;

/**
 * 
 * All tests that need to be performed to validate the services must 
 * include this as a base class.
 *
 */
public abstract class BaseValidationTest {
    
    private String name = null;
    
    /**
     * Starts false, so a test counts as failed until execute sets it.
     */
    private boolean successfull = false;
    
    private String comments;  
    
    private String success;
    
    private String failure;
    
    private IDataSource datasource;
    
    private boolean skipExecution = false;
    
    public boolean isSkipExecution() {
        return skipExecution;
    }

    public void setSkipExecution(boolean skipExecution) {
        this.skipExecution = skipExecution;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return the successfull
     */
    public boolean isSuccessfull()
    {
        return successfull;
    }

    /**
     * @param successfull the successfull to set
     */
    public void setSuccessfull(boolean successfull)
    {
        this.successfull = successfull;
    }

    /**
     * @return the comments
     */
    public String getComments()
    {
        return comments;
    }

    /**
     * @param comments the comments to set
     */
    public void setComments(String comments)
    {
        this.comments = comments;
    }

    /**
     * @return the success
     */
    public String getSuccess()
    {
        return success;
    }

    /**
     * @param success the success to set
     */
    public void setSuccess(String success)
    {
        this.success = success;
    }

    /**
     * @return the failure
     */
    public String getFailure()
    {
        return failure;
    }

    /**
     * @param failure the failure to set
     */
    public void setFailure(String failure)
    {
        this.failure = failure;
    }

    /**
     * @return the datasource
     */
    public IDataSource getDatasource()
    {
        return datasource;
    }

    /**
     * @param datasource the datasource to set
     */
    public void setDatasource(IDataSource datasource)
    {
        this.datasource = datasource;
    }
    
    public DataSourceConfig getConfig(){
        return getDatasource().getConfig();
    }
    
    public String getSchema(){
        return getDatasource().getConfig().getSchema();
    }
    
    public String getJndiName(){
        return getDatasource().getConfig().getJndiName();
    }
    
    /**
     * 
     * sets comments on success or failure. This is a general implementation. For more specific
     * messages appropriate override should be found in subclass
     */
    public void setComments()
    {
        // Picks the success or failure text based on the current flag, so setSuccessfull must be
        // called first.
        if( this.isSuccessfull() )
            this.setComments(this.getSuccess());
        else
            this.setComments(this.getFailure());
    }
    
    /**
     * Formats whichever message matches the flag, so callers set the flag before calling this.
     */
    public void setComments(Object[] objArray){
        if( this.isSuccessfull() )
            this.setComments(formatMsg(this.getSuccess(), objArray));
        else
            this.setComments(formatMsg(this.getFailure(), objArray));
    }

    /**
     * 
     * Override this function to provide implementation for the test. this should also
     * set the comment to success or failure
     * @throws Exception 
     */
    public abstract void execute() throws Exception;
    
    public String formatMsg(String val, Object[] objArray){
        // Each argument is wrapped in bold tags, for example "T" becomes "<b>T</b>". A null or
        // empty array formats the pattern unchanged.
        if(objArray != null && objArray.length > 0){
            Object[] format = new Object[objArray.length];
            for(int i=0; i < objArray.length; i++){
                //putting bold tags ensure that UI renders these values correctly
                format[i] = "<b>"+objArray[i]+"</b>";
            }
            // MessageFormat treats single quotes in val as escapes, so a literal apostrophe in a
            // message must be doubled.
            return MessageFormat.format(val, format);
        }
        
        return MessageFormat.format(val, objArray);
    }
}
