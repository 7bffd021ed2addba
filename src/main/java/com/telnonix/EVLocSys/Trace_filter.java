/*
 * Removes points that imply a speed at or above maxSpeed from a point sequence. It first splits
 * the points into runs where each step stays below the limit. It then links runs that are not
 * adjacent when their boundary speed is also below the limit. A greedy pass chains linked runs,
 * and the points of the chain holding the most points are returned in order.
 */
package com.telnonix.EVLocSys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Trace_filter {
	private List<ConvergePointInfo> dotSet;
	private float maxSpeed;
	
	public Trace_filter(List<ConvergePointInfo> set, float speed) {
		maxSpeed = speed;
		dotSet = set;
	}
	
	/**
	 * Returns true when the speed from the last point of the earlier-starting run to the first
	 * point of the other is below maxSpeed. Results are cached in exploredEdge under "i:j", so a
	 * pair is computed once.
	 */
	private boolean adjacentSetMerge(List<Integer> set1, List<Integer> set2, Map<String, Float> exploredEdge) {
		List<Integer> firstSet, secSet;
		if(set1.get(0) < set2.get(0)) {
			firstSet = set1;
			secSet = set2;
		}else {
			firstSet = set2;
			secSet = set1;
		}
		Integer i = firstSet.get(firstSet.size() - 1);
		Integer j = secSet.get(0);
		float speed = maxSpeed + 1;
		if(exploredEdge.containsKey(i.toString() + ":" + j.toString())) {
			speed = exploredEdge.get(i.toString() + ":" + j.toString());
		}else {
			speed = dotSet.get(i).speed(dotSet.get(j));
			exploredEdge.put(i.toString() + ":" + j.toString(), speed);
		}
		return speed >= maxSpeed ? false:true;
	}
	
	public List<ConvergePointInfo> traceFilter(){
		List<ConvergePointInfo> dotSetFiltered = new ArrayList<ConvergePointInfo>();
		List<List<Integer>> nodeHeap = new ArrayList<List<Integer>>();
		Map<String, Float> exploredEdge = new HashMap<String, Float>();
		List<Integer> indSet = new ArrayList<Integer>();
		if(dotSet.size() > 0)
			indSet.add(0);
		// Each point is compared with the last point of the current run. For example, if 0→1 is
		// slow but 1→2 is too fast, the runs are [0,1] and [2].
		for(int i = 1; i < dotSet.size(); i++) {
			if(dotSet.get(indSet.get(indSet.size() - 1)).speed(dotSet.get(i)) < maxSpeed) {
				indSet.add(i);
			}else {
				nodeHeap.add(indSet);
				indSet = new ArrayList<Integer>();
				indSet.add(i);
			}
		}
		// An empty dotSet leaves one empty run here, so the result is empty.
		nodeHeap.add(indSet);
		/*统计每个点之间以其为两端的可以相互连接任意两节点之间的计算速度*/
		if(nodeHeap.size() <= 2) {
			/*节点之间可以相互连接，但无优化空间*/
			if(nodeHeap.size() == 2) {
				// With two runs the larger one is kept, and a tie keeps the second.
				if(nodeHeap.get(0).size() > nodeHeap.get(1).size()) {
					indSet = nodeHeap.get(0);
				}else {
					indSet = nodeHeap.get(1);
				}
			}else if(nodeHeap.size() == 1) {
				indSet = nodeHeap.get(0);
			}
			for(int i : indSet) {
				dotSetFiltered.add(dotSet.get(i));
			}
			return dotSetFiltered;
		}
		
		List<List<Integer>> edgeInx = new ArrayList<List<Integer>>(); 
		// Only runs two or more apart are tested, because adjacent runs were split by a boundary
		// at or above maxSpeed.
		for(int i = 0; i < nodeHeap.size() - 2; i++) {
			List<Integer> indSet1 = new ArrayList<Integer>();
			for(int j = i + 2; j < nodeHeap.size(); j++) {
				List<Integer> set1 = nodeHeap.get(i), set2 = nodeHeap.get(j);
				if(adjacentSetMerge(set1, set2, exploredEdge)) {
					indSet1.add(j);
				}					
			}
			edgeInx.add(indSet1);
		}
		// The last run gets an empty edge list so that every run index is valid in edgeInx.
		edgeInx.add(new ArrayList<Integer>());
		
		class FrontierQueueItem implements Comparator<FrontierQueueItem>{
			public List<Integer> optimSet;
			public int length;
			public FrontierQueueItem(Integer ind, int length) {
				optimSet = new ArrayList<Integer>();
				optimSet.add(ind);
				this.length = length;
			}
			public FrontierQueueItem() {
				
			}
			@Override
			public int compare(FrontierQueueItem set1, FrontierQueueItem set2) {
				// Orders chains by descending length, so sorting puts the longest chain first.
				return set2.length - set1.length;
			}
		}
		/*对图进行遍历以找到最长路径*/
		List<FrontierQueueItem> frontierSetQueue = new ArrayList<FrontierQueueItem>();
		frontierSetQueue.add(new FrontierQueueItem(0, nodeHeap.get(0).size()));
		for(int i = 1; i < nodeHeap.size(); i++) {
			// Each run extends the longest chain whose last run links to it; if no chain does, the
			// run starts a new chain.
			Collections.sort(frontierSetQueue, new FrontierQueueItem());
			boolean inSet = false;
			for(FrontierQueueItem frontierSet:frontierSetQueue){
				int lastInd = frontierSet.optimSet.get(frontierSet.optimSet.size() - 1);
				if(edgeInx.get(lastInd).contains(i)) {
					frontierSet.optimSet.add(i);
					frontierSet.length += nodeHeap.get(i).size();
					inSet = true;
					break;
				}
			}
			if(!inSet) {
				frontierSetQueue.add(new FrontierQueueItem(i, nodeHeap.get(i).size()));
			}
		}
		Collections.sort(frontierSetQueue, new FrontierQueueItem());
		FrontierQueueItem traceInd = frontierSetQueue.get(0);
		indSet = new ArrayList<Integer>();
		for(int i:traceInd.optimSet) {
			for(int j:nodeHeap.get(i)) {
				indSet.add(j);
				dotSetFiltered.add(dotSet.get(j));
			}
		}
		return dotSetFiltered;
	}
}
