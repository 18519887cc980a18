/*
 * Keeps pipeline nodes in insertion order in a LinkedList. getFirst and getLast throw
 * NoSuchElementException when it is empty, and nodes returns the live list.
 */
package online.pritalia.unabo.nosql.mongodb;

import java.util.LinkedList;
import java.util.List;

public class SimplePipeline implements Pipeline {
	LinkedList<PipelineNode> list = new LinkedList<>();

	@Override
	public void addLast(PipelineNode pipelineNode) {
		list.addLast(pipelineNode);
	}

	@Override
	public PipelineNode getLast() {
		return list.getLast();
	}

	@Override
	public PipelineNode getFirst() {
		return list.getFirst();
	}

	@Override
	public List<PipelineNode> nodes() {
		return list;
	}

}
