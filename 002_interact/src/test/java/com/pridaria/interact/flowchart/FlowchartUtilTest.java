/*
 * Checks that FlowchartUtil.createFlowchart turns a flowchart definition XML into a runtime
 * Flowchart: its ids, audience level, root box, successor links with their shared cell ids, user
 * variables and table joins. It also checks that broken definitions raise
 * FlowchartValidationException with a specific error code. Class setup points the configuration at
 * a temporary copy of the shipped settings and builds a validation-only deployment cache holding
 * just the Customer audience level, which every test passes to createFlowchart. Variants of the
 * definition are made by plain string replacement on the resource text, so each replaced fragment
 * must appear verbatim in the resource.
 */
package com.pridaria.interact.flowchart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pridaria.Campaign.datamodel.baseimpl.interact.TableInfo;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceField;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.Campaign.interact.deployment.model.DepGlobalData;
import com.pridaria.Campaign.interact.deployment.model.DepInteractChannel;
import com.pridaria.Campaign.interact.deployment.model.DeploymentPackage;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.exceptions.FlowchartValidationException;
import com.pridaria.interact.flowchart.processbox.AbstractProcessBox;
import com.pridaria.interact.flowchart.processbox.InteractionProcessBox;
import com.pridaria.interact.flowchart.processbox.ProcessBoxLink;
import com.pridaria.interact.flowchart.processbox.SelectProcessBox;
import com.pridaria.interact.runtime.DeploymentCacheValidationOnly;
import com.unica.manager.configuration.FileConfigurationStore;

/**
 * Builds runtime flowcharts from flowchart definition XML, as a deployment does.
 */
public class FlowchartUtilTest {

    /**
     * Resolved relative to this class's package by read, so the resource must sit in the matching
     * test resource folder.
     */
    private static final String FLOWCHART = "interactionToSegments.xml";

    /**
     * Built once in setUp and only read afterwards, by every test and by assertRejected.
     */
    private static DeploymentCacheValidationOnly deploymentCache;

    @BeforeClass
    public static void setUp() throws Exception {
        // The runtime's own settings, plus the two the flowchart build reads.
        final File settings = File.createTempFile("flowchart-test", ".properties");
        settings.deleteOnExit();
        // The copy lets the puts below change settings without touching the shipped file;
        // REPLACE_EXISTING is needed because createTempFile has already created the target, and a
        // plain copy onto it would throw FileAlreadyExistsException.
        Files.copy(new File("src/main/home/conf/interact-config.properties").toPath(), settings.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The property is set and the two keys are put before ConfigurationManager.initialize
        // runs, so initialization happens with them in place.
        System.setProperty("interact.config.file", settings.getPath());
        FileConfigurationStore.getInstance().put("general|prodUserDataSource|aliasPrefix", "A");
        FileConfigurationStore.getInstance().put("flowchart|sessionVarPrefix", "SessionVar");
        ConfigurationManager.initialize();

        // A deployment package carrying only the audience level the flowchart runs on.
        final DepAudienceLevel customer = new DepAudienceLevel("Customer");
        // The audience id field; the first test expects it lowercased, as customerid, in the root
        // box's audience id map.
        customer.addField(new DepAudienceField("CustomerID", "numeric"));
        final DepGlobalData globalData = new DepGlobalData();
        globalData.getAudienceLevels().add(customer);
        final DeploymentPackage deploymentPackage = new DeploymentPackage();
        deploymentPackage.setGlobalData(globalData);
        // An empty interaction channel goes with the global data; the tests need nothing from it.
        deploymentPackage.setInteractChannel(new DepInteractChannel());
        deploymentCache = new DeploymentCacheValidationOnly();
        deploymentCache.initialize(deploymentPackage);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Cleared after shutdown so later test classes in the same JVM do not pick up this class's
        // temporary settings copy.
        ConfigurationManager.shutdown();
        System.clearProperty("interact.config.file");
    }

    @Test
    public void buildsRuntimeFlowchartFromDefinition() throws Exception {
        // The id, name and audience level asserted next come from the definition XML; the asserted
        // id is 501, not the 7L passed here.
        final Flowchart flowchart = FlowchartUtil.createFlowchart(read(FLOWCHART), deploymentCache, 7L);

        assertEquals(501L, flowchart.getFlowchartId());
        assertEquals("WebOffers", flowchart.getFlowchartName());
        assertEquals("Customer", flowchart.getAudienceLevel());

        // The interaction box has no input cell, so it is the root; it reads the profile table.
        final InteractionProcessBox root = (InteractionProcessBox) flowchart.getRootProcessBox();
        assertEquals("Visitors", root.getName());
        assertTrue(root.isSelectAllRecords());
        // Column names come back lowercased, and CustomerID from setUp maps to itself in lower
        // case.
        assertEquals(new HashSet<String>(Arrays.asList("customerid", "age", "tier")), root.getColumnsInInteractionTable());
        assertEquals(Collections.singletonMap("customerid", "customerid"), root.getAudienceIDToLogicalNameMap());

        // Visitors -> Adults -> ByTier -> Segments; each link carries the cells both ends share.
        final SelectProcessBox select = (SelectProcessBox) onlySuccessor(flowchart, "Visitors", "101");
        assertEquals("CustomerProfile.Age >= 18", select.getSelectExpression());
        // Table names are lowercased too, so CustomerProfile in the expression appears here as
        // customerprofile.
        assertEquals(Collections.singletonList("customerprofile"), select.getAvailableTables());
        final AbstractProcessBox decision = onlySuccessor(flowchart, "Adults", "201");
        assertEquals("ByTier", decision.getName());
        // The decision box has two output cells, but both lead to Segments, so the next call
        // expects a single link carrying 301 and 302 together.
        assertEquals(new HashSet<String>(Arrays.asList("301", "302")), decision.getOutputCellIds());
        final AbstractProcessBox segments = onlySuccessor(flowchart, "ByTier", "301", "302");
        assertEquals("Segments", segments.getName());
        // Segments is the only box with no successor.
        assertEquals(Collections.singleton("Segments"), flowchart.getLeafProcessBoxNames());

        // The numeric user variable keeps the value inside its <item>.
        assertEquals(18.0, flowchart.getGlobalEvalContext().getUserVariables().get("uservar.minage").getValue(null));
    }

    @Test
    public void joinsTheProfileTableToAGeneralTable() throws Exception {
        // Fills the empty TableRelations and GeneralTables elements: general table T2 (Tiers,
        // crm.tiers) is related to the profile table through its Tier field and flagged INNERJOIN.
        // If either empty tag is not in the resource exactly as written, the replacement does
        // nothing and the join never appears.
        final String xml = read(FLOWCHART).replace("<TableRelations/>", "<TableRelations><TableRelation><DimTableID>T2</DimTableID>"
                + "<DimBaseFieldNames><DimBaseFieldName><BaseFieldName>Tier</BaseFieldName><DimFieldName>Tier</DimFieldName></DimBaseFieldName>"
                + "</DimBaseFieldNames></TableRelation></TableRelations>").replace("<GeneralTables/>", "<GeneralTables><GeneralTable><Table>"
                + "<TableID>T2</TableID><TableName>Tiers</TableName><InternalName>crm.tiers</InternalName><Flags>INNERJOIN</Flags>"
                + "<DBBaseTable><FieldInfoList><FieldInfo><FieldName>Tier</FieldName><InternalFieldName>tier</InternalFieldName>"
                + "<FieldType>VarChar</FieldType><Isdate>0</Isdate><SelIndex>F1</SelIndex></FieldInfo></FieldInfoList></DBBaseTable>"
                + "</Table></GeneralTable></GeneralTables>");
        final Flowchart flowchart = FlowchartUtil.createFlowchart(xml, deploymentCache, 7L);

        // The join type comes from the general table's flags.
        final TableInfo tiers = flowchart.getGlobalEvalContext().getRuntimeDBAccess().getMappedTable("tiers");
        // The join map is keyed by the lowercase parent table name; the test ties the INNERJOIN
        // flag to join type value 2.
        assertEquals(2, tiers.getParentTableNameToJoinInfoMap().get("customerprofile").getJoinType());
    }

    @Test
    public void rejectsDefinitionsTheRuntimeCannotRun() throws Exception {
        final String xml = read(FLOWCHART);
        // Each case changes one fragment of an otherwise valid definition, so only that change can
        // cause the error: an audience level the cache lacks, a connection to process 9, a
        // DateTime type on a field not flagged as a date.
        assertRejected(xml.replace("<rwAudienceLevel>Customer<", "<rwAudienceLevel>Household<"),
                InteractErrorCode.FLOWCHART_XML_CANNOT_FIND_AUDIENCE_LEVEL_DEFINITIONS);
        assertRejected(xml.replace("<ToProcess>4</ToProcess>", "<ToProcess>9</ToProcess>"),
                InteractErrorCode.FLOWCHART_XML_INVALID_PROCESS_IN_CONNECTION);
        // DateTime is only accepted on a field flagged as a date.
        assertRejected(xml.replace("<FieldType>Integer</FieldType>", "<FieldType>DateTime</FieldType>"),
                InteractErrorCode.FLOWCHART_XML_INVALID_FIELD_TYPE);
        // Truncated XML fails before any validation and is reported as a read error.
        assertRejected("<flowchartDefinition><InternalID>1</Internal", InteractErrorCode.FLOWCHART_XML_READ_ERROR);
    }

    private static void assertRejected(final String xml, final InteractErrorCode expected) throws Exception {
        // The AssertionError from fail is not a FlowchartValidationException, so it escapes the
        // catch and fails the test; assertSame then requires the very InteractErrorCode instance
        // that getKey returns.
        try {
            FlowchartUtil.createFlowchart(xml, deploymentCache, 7L);
            fail("accepted a flowchart that should raise " + expected);
        } catch (final FlowchartValidationException e) {
            assertSame(expected, e.getKey());
        }
    }

    /**
     * Looks up the box's successors by name and asserts there is exactly one link. It compares the
     * link's cell ids with the expected ones as sets, so order and duplicates do not matter, and
     * returns the box the link leads to.
     */
    private static AbstractProcessBox onlySuccessor(final Flowchart flowchart, final String boxName, final String... cells) {
        final Set<ProcessBoxLink> links = flowchart.getSuccessors().get(boxName);
        assertEquals(1, links.size());
        final ProcessBoxLink link = links.iterator().next();
        assertEquals(new HashSet<String>(Arrays.asList(cells)), new HashSet<String>(Arrays.asList(link.getCellIds())));
        return link.getProcessBox();
    }

    private static String read(final String name) throws Exception {
        // Reads the whole resource as one UTF-8 string so the tests can alter it with
        // String.replace.
        return IOUtils.toString(FlowchartUtilTest.class.getResourceAsStream(name), StandardCharsets.UTF_8);
    }
}
