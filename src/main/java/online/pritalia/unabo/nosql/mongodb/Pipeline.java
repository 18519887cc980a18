/*
 * Declares an ordered chain of PipelineNode objects that grows only by appending at its end.
 */
package online.pritalia.unabo.nosql.mongodb;

import java.util.List;

public interface Pipeline {
    /**
     * 用于搭建mongodb的链式管道
     *
     * @param node
     */
    void addLast(PipelineNode node);

    PipelineNode getLast();

    PipelineNode getFirst();

    List<PipelineNode> nodes();

}
