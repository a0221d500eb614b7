/*
 * Turns contact records into external-loader input for two tables, using overrides of
 * HistoryExternalLoaderService hooks. createLoaderCommandInfo prepares one loader command for the
 * main contact table and one for its offer-attribute sub-table, each with its own data and control
 * file. writeLoaderData takes a fresh primary key for each record. It writes the system columns,
 * plus user variables, to the staging file. It then writes one sub-table row per offer attribute
 * under the same key, so both rows link together. Execution times are reported in microseconds to
 * the history loader stats bean.
 */
package com.pridaria.interact.services.contact;

import com.unica.campaign.core.datamodel.metadata.Column;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.dao.DAOFactory;
import com.pridaria.interact.dao.jdbc.TableInfo;
import com.pridaria.interact.monitoring.MonitoringStatElementType;
import com.pridaria.interact.runtime.QueryUtil;
import com.pridaria.interact.services.FileSystemUtil;
import com.pridaria.interact.services.HistoryExternalLoaderService;
import com.pridaria.interact.services.IConsumableMessageData;
import com.pridaria.interact.services.LoaderCommand;
import com.pridaria.interact.services.LoaderFile;
import com.pridaria.interact.services.jmx.HistoryDBLoaderStatsBean;
import com.pridaria.interact.session.AudienceId;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The class is a wrapper of the external loader utility to load contact history into database
 */

public class ContactExternalLoaderService extends HistoryExternalLoaderService{

    /**
     * Created eagerly when the class loads, and the constructor reads configuration and the DAO
     * factory. Both must therefore be usable before this class is first touched.
     */
    private static final ContactExternalLoaderService thisInstance = new ContactExternalLoaderService();
   
    /**
     * Order matters: writeLoaderData fills values by stepping a counter through this array. Its
     * sequence of puts must match these names one for one, ending with Mark.
     */
    private static final String[] systemDefinedColNames = {"ContactID", 
                                                     "TreatmentCode",
                                                     "CampaignID", 
                                                     "OfferID",
                                                     "CellID",
                                                     "ContactDate",
                                                     "ExpirationDateTime",
                                                     "EffectiveDateTime",
                                                     "ContactType",
                                                     "ContactStatusCode",
                                                     "RTSelectionMethod",
                                                     "Mark"};
    /**
     * Column order of each sub-table row written by writeLoaderData: contact id, attribute id,
     * then string, number and date-time values.
     */
    private static final String[] subTableColNames = {"ContactID","AttributeID","StringValue","NumberValue","DateTimeValue"};

    private ContactExternalLoaderService(){
        super(ConfigurationManager.getInstance().getRuntimeBean().getSystemTablesDataSource(),
        		"systemTablesDataSource", DAOFactory.getContactDataLoaderDAO() );
    }
    
    public static ContactExternalLoaderService getInstance(){
        return thisInstance;
    }

	@Override
	protected IConsumableMessageData createConsumableMessageData(
			AudienceId audienceId) {
		// Only the audience id is set. Every other field keeps its default until the caller fills
		// it.
		ContactData data = new ContactData();
        data.setAudienceId(audienceId);
        return data;
	}

	@Override
	protected LoaderFile createLoaderFile(String fullPath, String audienceLevel, String purpose) throws IOException {	    
        return new ContactLoaderFile(fullPath,audienceLevel,purpose);
	}
	
	@Override
	protected void createLoaderCommandInfo(TableInfo tInfo, LoaderFile loaderFile, String loaderConfigFilePath) throws IOException{
		// The cast expects the ContactLoaderFile built by createLoaderFile. Any other LoaderFile
		// fails with ClassCastException.
		ContactLoaderFile clFile = (ContactLoaderFile) loaderFile;
		
		// The main-table command loads the system columns from the staging file. Its control file
		// is named after the main table.
		Set<Column> loaderColumns = getLoaderFields(tInfo, systemDefinedColNames);		
		LoaderCommand loaderInfo1 = createLoaderComand(loaderColumns ,
				tInfo.getTableName(), loaderConfigFilePath, clFile.getRunningFilePath(),
				clFile.getChStagingFile().getFileName(), 
				clFile.getControlFileName(tInfo.getTableName()));
		
		// The sub-table command loads the attribute columns from the offer-attribute file. Its
		// control file is named after the sub-table.
		Set<Column> loaderColumns2 = getSubTableLoaderFileds(tInfo);
		LoaderCommand loaderInfo2 = createLoaderComand(loaderColumns2 ,
				tInfo.getSubTableName(), loaderConfigFilePath, clFile.getRunningFilePath(),
				clFile.getChOfferAttribFile().getFileName(), 
				clFile.getControlFileName(tInfo.getSubTableName()));
		
		// The main-table command is added before the sub-table command.
		clFile.addLoaderCommand(loaderInfo1);
		clFile.addLoaderCommand(loaderInfo2);		
	}
	
	/**
	 * Each name is looked up case-insensitively in the sub-table column map. A name missing from
	 * the map adds a null element to the ordered set.
	 */
	private Set<Column> getSubTableLoaderFileds(TableInfo tInfo){
		Set<Column> subTableCols = new LinkedHashSet<Column>();
		Map<String,Column> colMap  = tInfo.getSubTableColumnMap();
		for(String col: subTableColNames){
			subTableCols.add(colMap.get(QueryUtil.caseInsensitive(col)));
		}
		return subTableCols;
	}

	@Override
	public void writeLoaderData(IConsumableMessageData msgData, Object rowKey, LoaderFile loaderFile) throws IOException, SystemException {
		
        IContactData data = (IContactData) msgData;
        ContactLoaderFile chLoaderFile = (ContactLoaderFile) loaderFile;
        // A LinkedHashMap keeps insertion order, so the values follow the column order of
        // systemDefinedColNames.
        Map<String,String> systemFields = new LinkedHashMap<String,String>(systemDefinedColNames.length);
        int col = 0;
        //get pk ID from sequence
        long t1 = System.nanoTime();
        // A single key per record goes both into the ContactID column and into every sub-table row
        // written below.
        long contactID = getNextPKID();
        long t2 = System.nanoTime();
        // Nanoseconds divided by 1000, so a 2,500,000 ns call is logged as 2500 microseconds.
        HistoryDBLoaderStatsBean.getInstance().logMetrics("ContactHistory.getNextPKID",MonitoringStatElementType.CounterAndExecTime, (t2-t1)/1000);
        systemFields.put(getInternalCaseInsensitiveString(systemDefinedColNames[col++]), blankIfNull(String.valueOf(contactID)));
        systemFields.put(getInternalCaseInsensitiveString(systemDefinedColNames[col++]), blankIfNull(data.getTreatmentCode()));
        systemFields.put(getInternalCaseInsensitiveString(systemDefinedColNames[col++]), blankIfNull(String.valueOf(data.getCampaignId())));
        systemFields.put(getInternalCaseInsensitiveString(systemDefinedColNames[col++]), blankIfNull(String.valueOf(data.getOfferId())));
        systemFields.put(getInternalCaseInsensitiveString(systemDefinedColNames[col++]), blankIfNull(String.valueOf(data.getCellId())));
        systemFields.put(getInternalCaseInsensitiveString(systemDefinedColNames[col++]), blankIfNull(getDateString(data.getContactDate())));
        systemFields.put(getInternalCaseInsensitiveString(systemDefinedColNames[col++]), blankIfNull(getDateString(data.getExpirationDate())));
        systemFields.put(getInternalCaseInsensitiveString(systemDefinedColNames[col++]), blankIfNull(getDateString(data.getEffectiveDate())));
        systemFields.put(getInternalCaseInsensitiveString(systemDefinedColNames[col++]), blankIfNull(String.valueOf(data.getContactType())));
        systemFields.put(getInternalCaseInsensitiveString(systemDefinedColNames[col++]), blankIfNull(data.getContactStatusCode()));
        systemFields.put(getInternalCaseInsensitiveString(systemDefinedColNames[col++]), blankIfNull(String.valueOf(data.getSelectionMethod())));
        //set Mark = 0
        systemFields.put(getInternalCaseInsensitiveString(systemDefinedColNames[col++]), "0");

        //process history table
        super.writeLoaderFile(msgData, loaderFile, data.getAudienceId(),
        		systemFields, data.getUserDefinedVars(), null, chLoaderFile.getChStagingFile());
        
        long t3 = System.nanoTime();
        //process sub table
        Map<Long,Object> offerAttribs = data.getContactOfferAttrib();	        
        // All attribute rows for this contact collect in one buffer and go out in a single addRow.
        // An empty attribute map leaves the buffer empty.
        StringBuilder attriBuf = new StringBuilder();
        Set<Map.Entry<Long, Object>> subTblPairs = offerAttribs.entrySet();
        for(Map.Entry<Long, Object> pair:subTblPairs){
        	attriBuf.append(contactID).append(delimiterForAppend);
        	attriBuf.append(pair.getKey()).append(delimiterForAppend);  
        	
        	// At most one of the three value columns is filled. A Number goes to the number column
        	// as a double, so Integer 5 becomes "5.0". A Date goes to the date column. Any other
        	// non-null value goes to the string column, and null leaves all three empty.
        	String doubleV = "";
        	String textV = "";
        	String timeV = "";        						
        	Object val = pair.getValue();
        	
            // 'Number' is the superclass of all the 'boxed numerics' (Long, Integer, Float...)
            if (val instanceof Number)
            	doubleV = String.valueOf(((Number)val).doubleValue());
            else if (val instanceof Date)
            	timeV= getDateString((Date)val);
            else if (val != null){
            	textV = val.toString();                                        
            }            
            // Written in string, number, date order to match subTableColNames after the two ids.
            attriBuf.append(textV).append(delimiterForAppend);
            attriBuf.append(doubleV).append(delimiterForAppend);
            attriBuf.append(timeV);
            // The trailing delimiter is added only when the configuration asks for one.
            if(delimiterAtEndForAppend){
                attriBuf.append(delimiterForAppend);
            }
            attriBuf.append(FileSystemUtil.DEFAULT_LINE_SEPARATOR);
        }

        long t4 = System.nanoTime();
        // Written as UTF-16LE when the database type is "SQLServer", and as UTF-8 otherwise.
        chLoaderFile.getChOfferAttribFile().addRow(attriBuf.toString(),dataSourceConfig.getDbType().equals("SQLServer") ? "UTF-16LE" : "UTF-8");
        long t5 = System.nanoTime();
        // Time from t3 to t4 covers building the rows, and time from t4 to t5 covers writing them.
        HistoryDBLoaderStatsBean.getInstance().logMetrics("ContactHistory.transformDimTbl",MonitoringStatElementType.CounterAndExecTime, (t4-t3)/1000);
        HistoryDBLoaderStatsBean.getInstance().logMetrics("ContactHistory.writeDimTbl",MonitoringStatElementType.CounterAndExecTime, (t5-t4)/1000);
	}
}
