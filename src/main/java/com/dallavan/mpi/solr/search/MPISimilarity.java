/*
 * Lucene similarity that fixes query norm, term frequency, coordination and inverse document
 * frequency at 1, so neither repeated terms nor rare terms raise a score.
 */
package com.dallavan.mpi.solr.search;

import org.apache.lucene.search.similarities.DefaultSimilarity;

public class MPISimilarity extends DefaultSimilarity{
    @Override
    public float queryNorm(float sumOfSquaredWeights) {
       return 1.0F;
    }

    @Override
    public float tf(float freq) {
        return 1.0F;
    }

    @Override
    public float coord(int overlap, int maxOverlap) {
        return 1.0F;
    }
    
    @Override
    public float idf(long docFreq, long numDocs) {
        return 1.0F;
    }
    
    
}
