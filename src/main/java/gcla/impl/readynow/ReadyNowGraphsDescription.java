/*
 * Declares the ReadyNow statistics graphs for the "ReadyNow Statistics" category at position 110,
 * and registers them so that a NetBeans Lookup query for GraphsDefinitionProvider finds this
 * class. The class body is empty, so every graph comes from the annotation. Five graphs read
 * ProfstatsRecord fields: class loaders, classes, speculative class loads, methods and generated
 * classes. The last two read PrecompstatsRecord and split the same three fields by tier. Each
 * field is named by a string, so the compiler does not check it against the record class, and
 * renaming a record field needs the matching string changed here too.
 */
package gcla.impl.readynow;

import gcla.graphs.GraphDescription;
import gcla.graphs.GraphSeries;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.graphs.GraphsDescription;

import gclog.model.record.PrecompstatsRecord;
import gclog.model.record.ProfstatsRecord;

import org.openide.util.lookup.ServiceProvider;

/**
 * There are seven graphs, with 6, 11, 7, 7, 16, 3 and 3 series. Inside each graph the colors are
 * distinct, but the same palette is reused in the same order across graphs, so for example
 * "#826B9A" marks the first series of several graphs. Some labels differ from their fields:
 * genDynamicallyDefined shows as "ClassLoader.defineClass" and nonuniqueHintedMethods as
 * "Non-unique Methods". The two precompilation graphs name identical fields and differ only in
 * filter_value, "1" or "2", applied to the "tier" field. So a tier-1 record feeds only the first
 * of those graphs and a tier-2 record only the second.
 */
@GraphsDescription( category="ReadyNow Statistics", position=110, graphs={
    @GraphDescription(
        title = "ClassLoaders",
        ylabel = "Count",
        series = {
            @GraphSeries(color="#826B9A", source=ProfstatsRecord.class, field="classLoaders", label = "ClassLoaders"),
            @GraphSeries(color="#FF7F00", source=ProfstatsRecord.class, field="identifiedClassLoaders", label = "Identified ClassLoaders"),
            @GraphSeries(color="#D9A09F", source=ProfstatsRecord.class, field="autoIdentifiedClassLoaders", label = "Auto-Identified ClassLoaders"),
            @GraphSeries(color="#00A000", source=ProfstatsRecord.class, field="collidingClassLoaders", label = "Colliding ClassLoaders"),
            @GraphSeries(color="#46A4B5", source=ProfstatsRecord.class, field="unresolvedClassLoaders", label = "Unresolved ClassLoaders"),
            @GraphSeries(color="#0ABCC8", source=ProfstatsRecord.class, field="generatedClassLoaders", label = "Generated ClassLoaders")
        }
    ),
    @GraphDescription(
        title = "Classes",
        ylabel = "Count",
        series={
            @GraphSeries(color="#826B9A", source=ProfstatsRecord.class, field="classes", label = "Classes"),
            @GraphSeries(color="#FF7F00", source=ProfstatsRecord.class, field="linkedClasses", label = "Linked Classes"),
            @GraphSeries(color="#D9A09F", source=ProfstatsRecord.class, field="initializedClasses", label = "Initialized Classes"),
            @GraphSeries(color="#00A000", source=ProfstatsRecord.class, field="collidingClasses", label = "Colliding Classes"),
            @GraphSeries(color="#46A4B5", source=ProfstatsRecord.class, field="unresolvedClasses", label = "Unresolved Classes"),
            @GraphSeries(color="#0ABCC8", source=ProfstatsRecord.class, field="generatedClasses", label = "Generated Classes"),
            @GraphSeries(color="#28DC8E", source=ProfstatsRecord.class, field="matchedClassLoads", label = "Matched Class Loads"),
            @GraphSeries(color="#AC4B5C", source=ProfstatsRecord.class, field="unmatchedClassLoads", label = "Unmatched Class Loads"),
            @GraphSeries(color="#DF833E", source=ProfstatsRecord.class, field="collidingClassLoads", label = "Colliding Class Loads"),
            @GraphSeries(color="#808080", source=ProfstatsRecord.class, field="fullyDevelopedHierarchies", label = "Fully Developed Hierarchies"),
            @GraphSeries(color="#3774A6", source=ProfstatsRecord.class, field="overDevelopedHierarchies", label = "Over-Developed Hierarchies")
        }
    ),
    @GraphDescription(
        title = "Speculative Class Loads",
        ylabel = "Count",
        series={
            @GraphSeries(color="#826B9A", source=ProfstatsRecord.class, field="speculativeClassLoads", label = "Speculative Class Loads"),
            @GraphSeries(color="#FF7F00", source=ProfstatsRecord.class, field="failedSpeculativeClassLoads", label = "Failed Speculative Class Loads"),
            @GraphSeries(color="#D9A09F", source=ProfstatsRecord.class, field="speculativeClassLinks", label = "Speculative Class Links"),
            @GraphSeries(color="#00A000", source=ProfstatsRecord.class, field="failedSpeculativeClassLinks", label = "Failed Speculative Class Links"),
            @GraphSeries(color="#46A4B5", source=ProfstatsRecord.class, field="speculativeForceInits", label = "Speculative Force Inits"),
            @GraphSeries(color="#0ABCC8", source=ProfstatsRecord.class, field="speculativeClassInitializations", label = "Speculative Class Inits"),
            @GraphSeries(color="#28DC8E", source=ProfstatsRecord.class, field="failedSpeculativeClassInitializations", label = "Failed Speculative Class Inits")
        }
    ),
    @GraphDescription(
        title = "Methods",
        ylabel = "Count",
        series={
            @GraphSeries(color="#AC4B5C", source=ProfstatsRecord.class, field="methods", label = "Methods"),
            @GraphSeries(color="#DF833E", source=ProfstatsRecord.class, field="profiledMethods", label = "Profiled Methods"),
            @GraphSeries(color="#808080", source=ProfstatsRecord.class, field="profileAppliedMethods", label = "Profile Applied Methods"),
            @GraphSeries(color="#3774A6", source=ProfstatsRecord.class, field="collidingMethods", label = "Colliding Methods"),
            @GraphSeries(color="#9EB6D2", source=ProfstatsRecord.class, field="nonuniqueHintedMethods", label = "Non-unique Methods"),
            @GraphSeries(color="#48A7B9", source=ProfstatsRecord.class, field="uniqueHintedMethods", label = "Unique Methods"),
            @GraphSeries(color="#DCA7A6", source=ProfstatsRecord.class, field="varyingUniquenessMethods", label = "Varied Uniqueness Methods")
        }
    ),
    @GraphDescription(
        title = "Generated Classes",
        ylabel = "Count",
        series={
            @GraphSeries(color="#826B9A", source=ProfstatsRecord.class, field="genDynamicallyDefined", label = "ClassLoader.defineClass"),
            @GraphSeries(color="#FF7F00", source=ProfstatsRecord.class, field="genProxy", label = "Proxy"),
            @GraphSeries(color="#D9A09F", source=ProfstatsRecord.class, field="genUnsatisfiableReflector", label = "Unsatisfiable Reflection"),
            @GraphSeries(color="#00A000", source=ProfstatsRecord.class, field="genSatisfiableReflector", label = "Satisfiable Reflection"),
            @GraphSeries(color="#46A4B5", source=ProfstatsRecord.class, field="genUnsatisfiableLambda", label = "Unsatisfiable Lambda"),
            @GraphSeries(color="#0ABCC8", source=ProfstatsRecord.class, field="genAzulLambda", label = "Satisfiable Lambda"),
            @GraphSeries(color="#28DC8E", source=ProfstatsRecord.class, field="genLambdaForm", label = "Lambda Form"),
            @GraphSeries(color="#AC4B5C", source=ProfstatsRecord.class, field="genNashorn", label = "Nashorn"),
            @GraphSeries(color="#808080", source=ProfstatsRecord.class, field="genJython", label = "Jython"),
            @GraphSeries(color="#3774A6", source=ProfstatsRecord.class, field="genCGlibEnhanced", label = "CGLib Enhanced"),
            @GraphSeries(color="#9EB6D2", source=ProfstatsRecord.class, field="genSpark", label = "Spark"),
            @GraphSeries(color="#48A7B9", source=ProfstatsRecord.class, field="genStreambaseCache", label = "StreamBase Cache"),
            @GraphSeries(color="#DCA7A6", source=ProfstatsRecord.class, field="genStreambaseRules", label = "StreamBase Rules"),
            @GraphSeries(color="#FF00FF", source=ProfstatsRecord.class, field="genStreambaseDefault", label = "StreamBase Default"),
            @GraphSeries(color="#6B9A82", source=ProfstatsRecord.class, field="genSourceless", label = "No Source Provided"),
            @GraphSeries(color="#7FFF00", source=ProfstatsRecord.class, field="genNonSource", label = "Un-parsable source")
        }
    ),
    @GraphDescription(
        title = "Tier 1 Precompilations",
        ylabel = "Count",
        series={
            @GraphSeries(color="#D20A3E", source=PrecompstatsRecord.class, field="compiledMethods", filter_field="tier", filter_value="1", label = "Compiled Methods"),
            @GraphSeries(color="#FF00FF", source=PrecompstatsRecord.class, field="eligibleMethods", filter_field="tier", filter_value="1", label = "Eligible Methods"),
            @GraphSeries(color="#6B9A82", source=PrecompstatsRecord.class, field="precompileTarget", filter_field="tier", filter_value="1", label = "Precompile Target")
        }
    ),
    @GraphDescription(
        title = "Tier 2 Precompilations",
        ylabel = "Count",
        series={
            @GraphSeries(color="#D20A3E", source=PrecompstatsRecord.class, field="compiledMethods", filter_field="tier", filter_value="2", label = "Compiled Methods"),
            @GraphSeries(color="#FF00FF", source=PrecompstatsRecord.class, field="eligibleMethods", filter_field="tier", filter_value="2", label = "Eligible Methods"),
            @GraphSeries(color="#6B9A82", source=PrecompstatsRecord.class, field="precompileTarget", filter_field="tier", filter_value="2", label = "Precompile Target")
        }
    )

} )
@ServiceProvider(service = GraphsDefinitionProvider.class)
public class ReadyNowGraphsDescription extends GraphsDefinitionProvider {}
