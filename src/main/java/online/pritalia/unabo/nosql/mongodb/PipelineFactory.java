/*
 * Declares one method through which callers obtain a Pipeline to build on.
 */
package online.pritalia.unabo.nosql.mongodb;

public interface PipelineFactory {

    Pipeline getPipeline();

}
