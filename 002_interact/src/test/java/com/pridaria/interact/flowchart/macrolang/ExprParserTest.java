package com.pridaria.interact.flowchart.macrolang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.flowchart.dataaccess.IRuntimeDBAccess;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CustomMacro;
import com.pridaria.interact.flowchart.macrolang.storedobjs.ExternalCallout;
import com.pridaria.interact.samples.externalcallout.SampleExternalCallout;
import com.pridaria.interact.session.AudienceId;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import org.junit.Before;
import org.junit.Test;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

/**
 * Expressions of the macro language, parsed and evaluated through ExprParser and JepFactory as the
 * runtime does for one audience.
 */
public class ExprParserTest
{
    private EvalContext evalContext;
    private IAudienceID audienceId;

    @Before
    public void setUp()
    {
        // A fresh context per test, so macros and variables do not leak between tests.
        evalContext = new EvalContext();
        // No profile table: no name is a database column.
        evalContext.setRuntimeDBAccess((IRuntimeDBAccess) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IRuntimeDBAccess.class },
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        audienceId = new AudienceId("Customer");
        evalContext.setAudienceIds(Collections.singletonList(audienceId));
        // twice(3) expands to 3 * 2 = 6, so "twice(3) + 1" gives 7.
        evalContext.addCustomMacro(new CustomMacro("twice", new String[] { "X" }, "<X> * 2"));
    }

    /** The single value the expression gives the audience; variables are bound as name, value pairs. */
    private Object eval(String expr, Object... variables) throws SystemException
    {
        ExprParser parser = new ExprParser(expr, evalContext);
        try
        {
            // Variables come in name, value pairs. An odd count throws at variables[i + 1].
            for (int i = 0; i < variables.length; i += 2)
            {
                parser.addVariable((String) variables[i], variables[i + 1]);
            }
            List<Object> values = parser.getValue().getResult(audienceId);
            assertEquals(expr, 1, values.size());
            return values.get(0);
        }
        finally
        {
            // Released in finally, so a failing parse or assert still frees the parser.
            parser.release();
        }
    }

    @Test
    public void evaluatesMacroLanguage() throws Exception
    {
        // arithmetic and precedence: power binds tighter than unary minus and groups from the right
        assertEquals(19.0, eval("1 + 2 * 3 ^ 2"));
        assertEquals(9.0, eval("(1 + 2) * 3"));
        // 3 ^ 2 = 9 first, then 2 ^ 9 = 512.
        assertEquals(512.0, eval("2 ^ 3 ^ 2"));
        // -(2 ^ 2) = -4, not (-2) ^ 2 = 4.
        assertEquals(-4.0, eval("-2 ^ 2"));
        // "minus" acts as "-": 10 - 4 - 3 = 3.
        assertEquals(3.0, eval("10 - 4 minus 3"));
        // 1e3 / 4 = 250. Everything after ";" is ignored.
        assertEquals(250.0, eval("1e3 / 4 ; a comment"));
        assertEquals(1.0, eval("7 MOD 3"));

        // comparisons: strings are trimmed and case-insensitive; "=" compares
        assertEquals(1.0, eval("'abc' = \" ABC \""));
        assertEquals(1.0, eval("2 <> 3 and 3 >= 3 and not (2 lt 1)"));
        // Bound as "order" but written "Order", so variable names match regardless of case.
        assertEquals(1.0, eval("1 + 2 = 3 AND Order > 2", "order", 5.0));

        // AND / OR / NOT with a null operand
        assertEquals(0.0, eval("n and 1", "n", null));
        assertEquals(1.0, eval("n or 1", "n", null));
        assertEquals(0.0, eval("0 or n", "n", null));
        // a profile value comes as the audience's result: a null one does not make OR true
        ExprResult nullProfileValue = new ExprResult();
        nullProfileValue.addResult(audienceId, null);
        assertEquals(0.0, eval("p or 0", "p", nullProfileValue));
        assertEquals(0.0, eval("not n", "n", null));

        // IF: only the chosen branch runs; a false condition in the two-argument form gives 0
        assertEquals("b", eval("if(1 > 2, \"a\", \"b\")"));
        // 1 / 0 is never evaluated, because the condition is false.
        assertEquals(0.0, eval("IF(flag, 1 / 0)", "flag", Boolean.FALSE));

        // IS NULL / IS NOT NULL
        assertEquals(1.0, eval("n is null", "n", null));
        assertEquals(1.0, eval("2 is not null"));

        // IN over bracket and curly lists; a null value is neither in nor out
        assertEquals(1.0, eval("2 in (1, 2, 3)"));
        assertEquals(0.0, eval("'b' in {'a', 'c'}"));
        // The result is null, not 0.
        assertEquals(null, eval("n in (1, 2)", "n", null));

        // string macros
        assertEquals("AB", eval("upper(ltrim('  ab'))"));

        // date macros: day numbers, and a date carried in its output format
        assertEquals(5.0, eval("date('03/15/2024') - date(\"2024-03-10\", DELIM_Y_M_D)"));
        assertEquals(1.0, eval("date_format('03/15/2024', DELIM_M_D_YYYY, YYYYMMDD) = '20240315'"));

        // custom macro; an aggregate below the root is evaluated on its own first
        assertEquals(7.0, eval("twice(3) + 1"));
        // 1 + 2 + 3 = 6, then 6 + 1 = 7.
        assertEquals(7.0, eval("sum({1, 2, 3}) + 1"));

        // a syntax error is reported as a parse error of the expression
        try
        {
            eval("price 2");
            fail("two operands without an operator must not parse");
        }
        catch (SystemException e)
        {
            assertEquals(InteractErrorCode.EXPRESSION_PARSE_ERROR, e.getErrorCodeWithBundle());
            assertArrayEquals(new Serializable[] { "price 2", "Incorrect number of operators" },
                    e.getSerializableArguments());
        }
    }

    /** The sample callout, registered as a configured flowchart callout is, answers the length of its argument. */
    @Test
    public void callsConfiguredExternalCallout() throws Exception
    {
        // Registered through the static method, as configuration registers a callout.
        ExternalCallout.addExternalCallout("SampleCallout", SampleExternalCallout.class.getName(), null,
                Collections.<String, String>emptyMap());
        // "hello" has 5 characters, and the answer comes back as the string "5".
        assertEquals("5", eval("externalcallout('SampleCallout', 'hello')"));
    }
}
