/*
 * Reads a thread dump named by -f and groups its lines into stacks, starting a new stack at each
 * line containing both "tid=" and "nid=". Each stack is the list of its non-blank lines and serves
 * as a HashMap key, so identical sequences share one count. thrnum counts every non-empty stack
 * and map holds one entry per distinct stack. After reading, the distinct stacks pass through a
 * priority queue and are printed with their counts, most frequent first.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;

import common.tuple.Pair;
import common.util.GetOpt;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Counts identical thread stacks in a thread dump and prints them, most frequent first.
 */
public class FindMostFreqStackTool implements Program {
    /**
     * Syntax: {program} -f logfile
     */
    @Override
    public String usage() {
        return "Syntax: {program} -f logfile";
    }
    
    public static void main(String[] args) throws Exception {
        new FindMostFreqStackTool().exec(args);
    }

    /**
     * Any non-blank lines before the first header also form a stack and are counted here.
     */
    int thrnum = 0;
    /**
     * ArrayList equality and hash are content based, so a list must not change once it becomes a
     * key.
     */
    Map<ArrayList<String>, Integer> map = new HashMap<>();

    @Override
    public void exec(String[] args) throws Exception {
        GetOpt opts = new GetOpt("f:", args);
        String name = opts.getOpt("f");
        try (BufferedReader r = new BufferedReader(new FileReader(name))) {
            String line = null;
            ArrayList<String> lastStack = new ArrayList<>();
            while ((line = r.readLine()) != null) {
                // The header line itself is discarded, so threads with different names but the
                // same frames merge into one entry.
                if (line.contains("tid=") && line.contains("nid=")) {
                    // begin of thread stack.
                    parseStack(lastStack);
                    // A fresh list is needed because the previous one may now be a map key and
                    // clearing it would corrupt the map.
                    lastStack = new ArrayList<>();
                    continue;
                }
                if (line.trim().length() > 0)
                    lastStack.add(line);
            }
            // Flushes the last stack, which has no following header to trigger it.
            parseStack(lastStack);
        }

        System.out.println("total thrnum number: " + thrnum);
        System.out.println("total stack number: " + map.size());

        PriorityQueue<Pair<ArrayList<String>, Integer>> q = new PriorityQueue<>(1000,
                new Comparator<Pair<ArrayList<String>, Integer>>() {

                    @Override
                    public int compare(Pair<ArrayList<String>, Integer> o1, Pair<ArrayList<String>, Integer> o2) {
                        assert !o1.first().equals(o2.first());
                        // Sorts descending by count: counts 5 and 2 give 2 - 5 = -3, so the 5
                        // comes first; ties have no defined order.
                        return o2.second() - o1.second();
                    }

                });
        for (Map.Entry<ArrayList<String>, Integer> e : map.entrySet()) {
            q.add(new Pair<ArrayList<String>, Integer>(e.getKey(), e.getValue()));
        }
        Pair<ArrayList<String>, Integer> e = null;
        // Only poll returns elements in priority order, while plain iteration over the queue would
        // not.
        while ((e = q.poll()) != null) {
            System.out.println("appears: " + e.second());
            for (String s : e.first()) {
                System.out.println(s);
            }
            System.out.println();
        }
    }


    private void parseStack(ArrayList<String> lastStack) {
        if (lastStack == null || lastStack.size() == 0) {
            return;
        }
        thrnum += 1;
        Integer v = map.get(lastStack);
        if (v == null) {
            map.put(lastStack, 1);
        } else {
            map.put(lastStack, v + 1);
        }
    }
    
}
