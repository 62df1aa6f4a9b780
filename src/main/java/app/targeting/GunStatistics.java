/*
 * Records waves of guess-factor data about one enemy and rates guess factors for a firing
 * situation. addWave puts each wave at the head of one of two newest-first singly linked lists:
 * fired waves, or passive "reverse" waves. Each rate method looks up, or creates on first use, a
 * KernelStats keyed by the VirtualBullet situation. That KernelStats scans both lists once in its
 * constructor, and the shown code never rebuilds it, so waves added later do not change a kernel
 * that already exists. Each rating is a smoothed, normalised bin weight; when a list it needs is
 * empty, the method falls back to 1/(|gf|+1)^2. update() trims both lists to their caps and
 * refreshes the hit-rate flags from the enemy's counts.
 */
package app.targeting;

import java.util.HashMap;

import robocode.TeamRobot;

/**
 * Records wave data and rates guess factors with kernel density estimates built from
 * fired waves and hit waves.
 */
public class GunStatistics{
    TeamRobot robot;
    EnemyState enemy;
	public int debugLevel=10;
	boolean kernelMode;
	
	/**
	 * Both caps are enforced only in update(), so either list can grow past its cap between
	 * update() calls.
	 */
	private int maxWaves=6000;
	private int maxReverseWaves=1000;
	public int waveCount=0;
	public int reverseWaveCount=0;
    private Wave oldestWave;
	private Wave newestWave;
	private Wave oldestReverseWave;
	private Wave newestReverseWave;
	/**
	 * A kernel is created on the first rating for a situation and then reused; rating another
	 * guess factor for the same situation does not rescan the waves.
	 */
	public HashMap segmentStats; //VirtualBullet -> KernelStats
	public boolean lowHitRate=true;
	public boolean highHitRate=false;				
	public double hitRate=0;
    public boolean useDirectKernel=true;
    public boolean adaptiveEnabled=true;
    public boolean collectSamples=true; //also collect the most recent waves separately
	public double distanceWeight=1.0;
	public double velocityWeight=1.0;
	public double blend=0.5;  //weight of the recent-wave kernels in the blended rating
	/**
	 * These correction fields are moving averages of the information gains, updated each time a
	 * KernelStats is built and printed by update().
	 */
	public double distCorrection=0.0;
	public double ateCorrection=0.0;
	public double velCorrection=0.0;
	public double vel8Correction=0.0;
	public double wallCorrection=0.0;

	/**
	 * @param robot own robot
	 * @param enemy enemy the statistics are kept for
	 * @param maxWavesIn not used
	 * @param debugLevel stats are printed in update() when greater than 1
	 * @param kernelMode if set, hit rates and kernel are refreshed at once
	 */
	public GunStatistics(TeamRobot robot,EnemyState enemy,int maxWavesIn,int debugLevel,boolean kernelMode){
	    this.robot=robot;
	    this.enemy=enemy;
	    segmentStats=new HashMap();
		this.debugLevel=debugLevel;
		this.kernelMode=kernelMode;
		if (kernelMode){
		  updateHitRates();
		  refreshKernel();
		}
	}

	/**
	 * add a wave to the fired or the reverse wave list
	 * @param time
	 * @param distance
	 * @param velocity
	 * @param energy
	 * @param currentVelocity
	 * @param acceleration
	 * @param latVel
	 * @param absLatVel clamped to -500..500
	 * @param absBearingOffset stored as absolute value
	 * @param guessFactor
	 * @param passive true to add to the reverse wave list
	 */
	public void addWave(long time,double distance,double velocity,double energy,double currentVelocity, double acceleration,double latVel,double absLatVel,double absBearingOffset, double guessFactor,boolean passive){
	  // Clamping absLatVel to ±500 and storing the bearing offset as a magnitude keep both inside
	  // the ranges that KernelStats divides into 10 segments: (absLatVel+500)/1000 and
	  // absBearingOffset/180.
	  Wave wave=new Wave(time,distance,velocity,energy,currentVelocity,acceleration,latVel,Math.min(500,Math.max(-500,absLatVel)),Math.abs(absBearingOffset),guessFactor);
	  //newest wave is the head of a singly linked list
	  if (!passive) {
	    // The count, not a null head, tells whether the list is empty; oldestWave is set only for
	    // the first wave.
	    if (waveCount==0){ //no waves exist
	      newestWave=wave;
	      oldestWave=wave;
	    }else{ //prepend to the list
          wave.nextWave=newestWave;
	      newestWave=wave;
	    }
	    waveCount++;
	  }else {
  	   if (reverseWaveCount==0){ //no waves exist
         newestReverseWave=wave;
         oldestReverseWave=wave;
       }else{ //prepend to the list
         wave.nextWave=newestReverseWave;
         newestReverseWave=wave;
       }
       reverseWaveCount++;	    
	  }
	}
	
	/**
	 * Passive data is used only when it exists and the enemy's hitByBulletCount is not zero; the
	 * forward kernels are mixed in only when fired waves exist, the hit rate is not low and the
	 * direct kernel is enabled. Otherwise it falls back to 1/(|gf|+1)^2, e.g. 1.0 at gf 0 and
	 * 0.25 at gf ±1, which favours aiming straight at the target.
	 */
	public double rateCombined(VirtualBullet nextFiringSegment,double guessFactor){
	  if (!segmentStats.containsKey(nextFiringSegment)){ //chain up to a new kernel
		  segmentStats.put(nextFiringSegment,new KernelStats(nextFiringSegment));  
	  } 
      KernelStats stats=((KernelStats) (segmentStats.get(nextFiringSegment)));
	  if (newestReverseWave!=null && enemy.hitByBulletCount!=0){
	     if (!lowHitRate && useDirectKernel && newestWave!=null){
           return stats.blendedRating(guessFactor);
       }
       return stats.reverseRating(guessFactor);
	  }
	  return 1.0/RobotMath.square(Math.abs(guessFactor)+1.0);
	}

	
	   /**
	    * Uses only the passive-wave kernel, falling back to the 1/(|gf|+1)^2 curve when no passive
	    * waves exist.
	    */
	   public double rateReverse(VirtualBullet nextFiringSegment,double guessFactor){
	      if (!segmentStats.containsKey(nextFiringSegment)){ //chain up to a new kernel
	        segmentStats.put(nextFiringSegment,new KernelStats(nextFiringSegment));  
	      } 
	      KernelStats stats=((KernelStats) (segmentStats.get(nextFiringSegment)));
	      if (newestReverseWave ==null){
	        return 1.0/RobotMath.square(Math.abs(guessFactor)+1.0);
	      }
	      return stats.reverseRating(guessFactor);
	    }
	   
	   
	   /**
	    * Returns forwardRating, which smooths the forward weights built from all fired
	    * waves; it falls back only when the fired list is empty.
	    */
	   public double rateForwardSamples(VirtualBullet nextFiringSegment,double guessFactor){
	      if (!segmentStats.containsKey(nextFiringSegment)){ //chain up to a new kernel
	        segmentStats.put(nextFiringSegment,new KernelStats(nextFiringSegment));  
	      } 
          KernelStats stats=((KernelStats) (segmentStats.get(nextFiringSegment)));
          if (newestWave==null){
            return 1.0/RobotMath.square(Math.abs(guessFactor)+1.0);
          }
          return stats.forwardRating(guessFactor);
	}
	
	   /**
	    * Sums the forward and passive kernels, falling back when either list is empty.
	    */
	   public double rateBlended(VirtualBullet nextFiringSegment,double guessFactor){
	      if (!segmentStats.containsKey(nextFiringSegment)){ //chain up to a new kernel
	        segmentStats.put(nextFiringSegment,new KernelStats(nextFiringSegment));  
	      } 
	      KernelStats stats=((KernelStats) (segmentStats.get(nextFiringSegment)));
	      if (newestWave==null || newestReverseWave ==null){
	        return 1.0/RobotMath.square(Math.abs(guessFactor)+1.0);
	      }
	      return stats.combinedRating(guessFactor);
	    }

	   /**
	    * Returns recentCombinedRating, the sum of the recent forward and recent passive kernels,
	    * falling back when either list is empty.
	    */
	   public double rateForward(VirtualBullet nextFiringSegment,double guessFactor){
	      if (!segmentStats.containsKey(nextFiringSegment)){ //chain up to a new kernel
	        segmentStats.put(nextFiringSegment,new KernelStats(nextFiringSegment));  
	      } 
          KernelStats stats=((KernelStats) (segmentStats.get(nextFiringSegment)));
          if (newestWave==null || newestReverseWave==null){
            return 1.0/RobotMath.square(Math.abs(guessFactor)+1.0);
          }
          return stats.recentCombinedRating(guessFactor);
 }
	
	
	/**
	 * prints the corrections, updates hit rates, trims old waves and refreshes the kernel.
	 */
	public void update(){
    if (debugLevel>1){
	    robot.out.println("distCorr="+distCorrection);
	    robot.out.println("ateCorr ="+ateCorrection);
	    robot.out.println("velCorr ="+velCorrection);
	    robot.out.println("vel8Corr="+vel8Correction);
	    robot.out.println("wallCorr="+wallCorrection);
	    robot.out.println("size="+waveCount+"; isize="+reverseWaveCount);
    }
	  updateHitRates();
	  //remove old shots
	  if ( waveCount>maxWaves){
		 Wave wave=newestWave;
		 for (int i=1;i<maxWaves;i++){
		   wave=wave.nextWave;
		 }
		 wave.nextWave=null;
		 waveCount=maxWaves;
	  }
      if ( reverseWaveCount>maxReverseWaves){
         Wave wave=newestReverseWave;
         for (int i=1;i<maxReverseWaves;i++){
           wave=wave.nextWave;
         }
         wave.nextWave=null;
         reverseWaveCount=maxReverseWaves;
      }
      refreshKernel();
	}
	
	/**
	 * Below 8% hits per drop sets lowHitRate, and above 10% sets highHitRate; between the two,
	 * both are false. For example, 5 hits in 80 drops is 6.25%, so lowHitRate is set. With no
	 * drops yet, both flags are true.
	 */
	public void updateHitRates(){
	  if (enemy.dropCount==0){ //no data yet
	    this.lowHitRate=true;
	    this.highHitRate=true;
	  }else{				
	    this.lowHitRate=((double)enemy.hitByBulletCount/enemy.dropCount<0.08);
	    this.highHitRate=((double)enemy.hitByBulletCount/enemy.dropCount>0.1);
	  }
	}
	
	/**
	 * refresh kernel settings; currently does nothing.
	 */
	public void refreshKernel(){
	}
	
	/**
	 * calculate a kernel bin
	 * @param guessFactor guess factor from -1 to 1
	 * @param binCount number of bins
	 * @return bin index
	 */
	private int binIndex(double guessFactor,int binCount){
	  // Maps a guess factor in -1..1 onto bins 0..binCount-1 and clamps the ends. With 7 bins, gf
	  // 0 gives round(4.0)-1=3 (the centre), gf -1 gives round(0.5)-1=0, and gf 1 gives
	  // round(7.5)-1=7, clamped to 6.
	  return Math.max(0,Math.min(binCount-1,(int)Math.round(((guessFactor+1)/2)*binCount+0.5)-1));
	}

	/**
	 * information gain based on frequency.
	 * @param rawFrequencies counts indexed by segment and bin
	 * @param vbins number of segments
	 * @param hbins number of bins
	 * @return information on the bins gained from the segment, relative to the bin entropy.
	 */
	public double informationGain(int[][] rawFrequencies,int vbins,int hbins){
	  // Builds segment sums, bin sums and their entropies plus the joint entropy over every segment
	  // and bin. An all-zero table gives 0, because each probability is taken only for a positive
	  // count.
	  double epsilon = 1e-30; //avoids division by zero
	  double total=0.0;
	  double[] vsums=new double[vbins];
	  double[] hsums=new double[hbins];
	  for (int i=0;i<vbins;i++){
	    vsums[i]=0.0;
	    for (int j=0;j<hbins;j++){
	        vsums[i]+=rawFrequencies[i][j];
	        total+=rawFrequencies[i][j];
	    }
	  }
      for (int i=0;i<hbins;i++){
        hsums[i]=0.0;
        for (int j=0;j<vbins;j++){
            hsums[i]+=rawFrequencies[j][i];
        }
      }
	  double vEntropy=0.0;
      for (int i=0;i<vbins;i++){
         if (vsums[i]>0) {
           double p=vsums[i]/total;
           vEntropy-=p*Math.log(p);
         }
      }
      double hEntropy=0.0;
      for (int i=0;i<hbins;i++){
         if (hsums[i]>0) {
           double p=hsums[i]/total;
           hEntropy-=p*Math.log(p);
         }
      }
      double jEntropy=0.0;
	  for (int i=0;i<vbins;i++){
	    for (int j=0;j<hbins;j++){
	       if (rawFrequencies[i][j]>0){
	         double p=rawFrequencies[i][j]/total;
	         jEntropy-=p*Math.log(p);
	       }
	     }
	  }
	  double h1gi=jEntropy-vEntropy;
	  // hGain is the mutual information H(bins)-H(bins|segment) divided by H(bins): 0 when the
	  // segment says nothing about the bin, 1 when it fixes the bin. Epsilon keeps it finite when
	  // every count falls in one bin.
	  double hGain=(hEntropy-h1gi)/(hEntropy+epsilon);
	  return hGain;
	}
	/**
	 * guess factor kernel built from the recorded waves for one firing situation.
	 */
	public class KernelStats {
		/**
		 * binCount is always odd, 2*halfBins+1, so guess factor 0 falls in the centre bin.
		 */
		int halfBins;
		int binCount;
		double[] binWeights;
		double[] recentBinWeights;
		double[] reverseBinWeights;
		double[] recentReverseBinWeights;
		int[][] rawFrequencies; //segment x bins
        int[][] rawAteFrequencies;
        int[][] rawVelFrequencies;
        int[][] raw8VelFrequencies;
        int[][] rawWallFrequencies;
        int[][] reverseRawFrequencies;
        int[][] reverseRawAteFrequencies;
        int[][] reverseRawVelFrequencies;
        int[][] reverseRaw8VelFrequencies;
        int[][] reverseRawWallFrequencies;
		double totalWeight=0.0;
		double recentTotalWeight=0.0;
		double reverseTotalWeight=0.0;
		double recentReverseTotal=0.0;
		VirtualBullet state;
		double bandwidth;
		double scale;
		double decay;
		double smoothing;
		double kernelWidth;
		double distanceInfo;
		double ateInfo;
		double velInfo;
		double vel8Info;
		double wallInfo;
		public KernelStats(VirtualBullet state) {
			this.state=state;
			// Three times the escape-angle asin(8/bulletSpeed), divided by the angle the robot
			// width spans at the situation's distance. For example, speed 11, width 36 and
			// distance 400 give 3*0.814/0.09=27.1, so halfBins is 28 and binCount is 57.
			halfBins=(int) Math.ceil(3*Math.asin(8d/this.state.bulletSpeed)/(robot.getWidth()/this.state.distance));
			binCount=halfBins*2+1;
			binWeights=new double[binCount];
			reverseBinWeights=new double[binCount];
			recentBinWeights=new double[binCount];
			recentReverseBinWeights=new double[binCount];
			// Each attribute is split into 10 segments for the frequency tables that
			// informationGain reads.
			int waveBinCount=10;
			int reverseWaveBinCount=10;
			rawFrequencies=new int[waveBinCount][binCount];
			rawAteFrequencies=new int[waveBinCount][binCount];
			rawVelFrequencies=new int[waveBinCount][binCount];
			raw8VelFrequencies=new int[waveBinCount][binCount];
			rawWallFrequencies=new int[waveBinCount][binCount];
			
			reverseRawFrequencies=new int[reverseWaveBinCount][binCount];
            reverseRawAteFrequencies=new int[reverseWaveBinCount][binCount];
            reverseRawVelFrequencies=new int[reverseWaveBinCount][binCount];
            reverseRaw8VelFrequencies=new int[reverseWaveBinCount][binCount];
            reverseRawWallFrequencies=new int[reverseWaveBinCount][binCount];
				 Wave wave=newestWave;
			     int waveNumber=1;
				 double ateScale=100;
				 double reverseAteScale=100;
			     while(wave!=null){
			       int waveBinIndex=binIndex(wave.guessFactor,binCount);
			       // Each attribute is scaled to a 0..1 range, times 10, and clamped: distance
			       // over 50, bearing offset over 180, velocity over 8, acceleration+36 over 100
			       // and absLatVel+500 over 1000. For example, distance 23 gives floor(4.6)=4, and
			       // anything from 50 up lands in segment 9.
			       int waveDistanceIndex=Math.max(0, Math.min(waveBinCount-1, (int) Math.floor(wave.distance/50*waveBinCount)));
			       rawFrequencies[waveDistanceIndex][waveBinIndex]+=1;
			       int waveBearingIndex=Math.max(0, Math.min(waveBinCount-1, (int) Math.floor(wave.absBearingOffset/180*waveBinCount)));
			       rawAteFrequencies[waveBearingIndex][waveBinIndex]+=1;
			       int waveRawVelIndex=Math.max(0, Math.min(waveBinCount-1, (int) Math.floor(wave.velocity/8*waveBinCount)));
			       rawVelFrequencies[waveRawVelIndex][waveBinIndex]+=1;
			       int waveRaw8VelIndex=Math.max(0, Math.min(waveBinCount-1, (int) Math.floor((wave.acceleration+36)/100*waveBinCount)));
			       raw8VelFrequencies[waveRaw8VelIndex][waveBinIndex]+=1;
			       int waveRawWallIndex=Math.max(0, Math.min(waveBinCount-1, (int) Math.floor((wave.absLatVel+500)/1000*waveBinCount)));
			       rawWallFrequencies[waveRawWallIndex][waveBinIndex]+=1;
			       
			       //distance between the wave and the current situation
			       double stateMatchA=1.0+
                       RobotMath.square(Math.abs(wave.distance-state.distance/state.bulletSpeed)/50*ateScale/(1-distanceInfo))+
 		               RobotMath.square(Math.abs(wave.absBearingOffset-state.absBearing)/180*ateScale/(1-ateInfo))+
                       RobotMath.square(Math.abs(wave.velocity-state.velocity)/8*ateScale/(1-velInfo))+ 
                       RobotMath.square(Math.abs(wave.acceleration-state.currentVelocity)/100*ateScale/(1-vel8Info))+ 
                       RobotMath.square(Math.abs(wave.absLatVel-state.absLatVel)/1000*ateScale/(1-wallInfo)); 
			          (binWeights[binIndex(wave.guessFactor,binCount)])+=(1/stateMatchA);
                      totalWeight+=1/stateMatchA;
			          // waveNumber starts at 1 and the list is newest-first, so the recent kernel
			          // holds the newest 499 fired waves.
			          if (collectSamples && waveNumber<500){
                                (recentBinWeights[binIndex(wave.guessFactor,binCount)])+=(1/stateMatchA);
                                recentTotalWeight+=1/stateMatchA;
                      }
			      wave=wave.nextWave;
                  waveNumber++;
			     }
			     //do reverse statistics
			     int i=0;
			     wave=newestReverseWave;
			     // The passive waves get the same tables and weights; the recent passive kernel
			     // keeps the newest 100.
			     while (wave != null ){
			       int reverseBinIndex=binIndex(wave.guessFactor,binCount);
			       reverseRawFrequencies[Math.max(0, Math.min(reverseWaveBinCount-1, (int) Math.floor(wave.distance/50*reverseWaveBinCount)))][reverseBinIndex]+=1;
			       int waveBearingIndex=Math.max(0, Math.min(reverseWaveBinCount-1, (int) Math.floor(wave.absBearingOffset/180*reverseWaveBinCount)));
			       reverseRawAteFrequencies[waveBearingIndex][reverseBinIndex]+=1;
			       int waveRawVelIndex=Math.max(0, Math.min(reverseWaveBinCount-1, (int) Math.floor(wave.velocity/8*reverseWaveBinCount)));
			       reverseRawVelFrequencies[waveRawVelIndex][reverseBinIndex]+=1;
			       int waveRaw8VelIndex=Math.max(0, Math.min(reverseWaveBinCount-1, (int) Math.floor((wave.acceleration+36)/100*reverseWaveBinCount)));
			       reverseRaw8VelFrequencies[waveRaw8VelIndex][reverseBinIndex]+=1;
			       int waveRawWallIndex=Math.max(0, Math.min(reverseWaveBinCount-1, (int) Math.floor((wave.absLatVel+500)/1000*reverseWaveBinCount)));
			       reverseRawWallFrequencies[waveRawWallIndex][reverseBinIndex]+=1;
			     
		           double stateMatchA=1.0+
		          RobotMath.square(Math.abs(wave.distance-state.distance/state.bulletSpeed)/50*reverseAteScale/(1-distanceInfo))+
                  RobotMath.square(Math.abs(wave.absBearingOffset-state.absBearing)/180*reverseAteScale/(1-ateInfo))+
                  RobotMath.square(Math.abs(wave.velocity-state.velocity)/8*reverseAteScale/(1-velInfo))+ 
                  RobotMath.square(Math.abs(wave.acceleration-state.currentVelocity)/100*reverseAteScale/(1-vel8Info))+ 
                  RobotMath.square(Math.abs(wave.absLatVel-state.absLatVel)/1000*reverseAteScale/(1-wallInfo)); 

			           (reverseBinWeights[binIndex(wave.guessFactor,binCount)])+=1/stateMatchA;
		               reverseTotalWeight+=1/stateMatchA;
    	          if (collectSamples && i<100){
    	                  (recentReverseBinWeights[binIndex(wave.guessFactor,binCount)])+=1/stateMatchA;
    	                  recentReverseTotal+=1/stateMatchA;
        	      }
		       wave=wave.nextWave;
		       i++;
		       }
			  //information gain of each segmentation on the reverse waves
			  distanceInfo=informationGain(reverseRawFrequencies,reverseWaveBinCount,binCount);
			  ateInfo=informationGain(reverseRawAteFrequencies,reverseWaveBinCount,binCount);
			  velInfo=informationGain(reverseRawVelFrequencies,reverseWaveBinCount,binCount);
              vel8Info=informationGain(reverseRaw8VelFrequencies,reverseWaveBinCount,binCount);
              wallInfo=informationGain(reverseRawWallFrequencies,reverseWaveBinCount,binCount);
			      distCorrection=0.8*distCorrection+0.2*distanceInfo;
			      ateCorrection=0.8*ateCorrection+0.2*ateInfo;
			      velCorrection=0.8*velCorrection+0.2*velInfo;
		          vel8Correction=0.8*vel8Correction+0.2*vel8Info;
		          wallCorrection=0.8*wallCorrection+0.2*wallInfo;
		}

         /**
          * A Gaussian over bin distance d, exp(-d^2/3), gives weight 1 at the bin itself, 0.72 at
          * d=1 and 0.05 at d=3. The sum is divided by the total passive weight, so the rating is a
          * share of all weight in the kernel.
          */
         public double reverseRating(double guessFactor){
           double binWeight=0.0; 
           double totalWeight=0.0; 
           int index=binIndex(guessFactor,binCount);
           for (int i=0;i<binCount;i++){
                   double w=(Math.exp(-Math.pow(i-index,2)/3));
                   double wl=w*(reverseBinWeights[i]);
                   binWeight+=wl;
           }
           return (binWeight)/(reverseTotalWeight);
         }
         
         /**
          * The same smoothing over the forward weights of all fired waves, divided by their total.
          */
         public double forwardRating(double guessFactor){
           double binWeight=0.0; 
           int index=binIndex(guessFactor,binCount);
           for (int i=0;i<binCount;i++){
                 double w=(Math.exp(-Math.pow(i-index,2)/3));
                 double wl=w*(binWeights[i]);
                 binWeight+=wl;
           }
           return (binWeight)/(totalWeight);
         }

         
   /**
    * (1-blend) weights the all-wave forward-plus-passive shares and blend weights the recent ones;
    * with blend at 0.5, both count equally.
    */
   public double blendedRating(double guessFactor){
            double binWeight=0.0; 
            double recentBinWeight=0; 
            double reverseBinWeight=0; 
            double recentReverseBinWeight=0;
            int index=binIndex(guessFactor,binCount);
            for (int i=0;i<binCount;i++){
                    double w=(Math.exp(-Math.pow(i-index,2)/3));
                    binWeight+=w*(binWeights[i]);
                    reverseBinWeight+=w*(reverseBinWeights[i]);
                    recentBinWeight+=w*(recentBinWeights[i]);
                    recentReverseBinWeight+=w*(recentReverseBinWeights[i]);
            }
            return (1-blend)*(binWeight/totalWeight+reverseBinWeight/reverseTotalWeight)+blend*(recentBinWeight/recentTotalWeight+ recentReverseBinWeight/recentReverseTotal);
          }

   
   /**
    * The sum of the smoothed forward and passive shares, each normalised by its own total.
    */
   public double combinedRating(double guessFactor){
     double binWeight=0.0; 
     double reverseBinWeight=0;
     int index=binIndex(guessFactor,binCount);
     for (int i=0;i<binCount;i++){
       binWeight+=(Math.exp(-Math.pow(i-index,2)/3))*(binWeights[i]);
       reverseBinWeight+=(Math.exp(-Math.pow(i-index,2)/3))*(reverseBinWeights[i]);
     }
     return (binWeight)/(totalWeight)+(reverseBinWeight)/(reverseTotalWeight);
   }
   
   /**
    * The same sum using only the recent kernels, the newest 499 fired and newest 100 passive
    * waves.
    */
   public double recentCombinedRating(double guessFactor){
     double binWeight=0.0; 
     double reverseBinWeight=0;
     int index=binIndex(guessFactor,binCount);
     for (int i=0;i<binCount;i++){
       binWeight+=(Math.exp(-Math.pow(i-index,2)/3))*(recentBinWeights[i]);
       reverseBinWeight+=(Math.exp(-Math.pow(i-index,2)/3))*(recentReverseBinWeights[i]);
     }
     return (binWeight)/(recentTotalWeight)+(reverseBinWeight)/(recentReverseTotal);
   }

	}
	
	/**
	 * One recorded wave; nextWave links to the next older wave in whichever list holds it.
	 */
	public class Wave{
		  public long fireTime; 
		  public double distance;
		  public double velocity; 
		  public double energy; 
		  public double currentVelocity; 
		  public double acceleration;
		  public double latVel; 
		  public double absLatVel; 
		  public double absBearingOffset; 
		  public double guessFactor;
		  public Wave nextWave;
		
		public Wave(long fireTime,double distance,double velocity,double energy,double currentVelocity, double acceleration, double latVel, double absLatVel, double absBearingOffset,double guessFactor){
			this.fireTime=fireTime;
			this.distance=distance;
			this.velocity=velocity;
			this.energy=energy;
			this.currentVelocity=currentVelocity;
			this.acceleration=acceleration;
			this.latVel=latVel;
			this.absLatVel=absLatVel;
			this.absBearingOffset=absBearingOffset;
			this.guessFactor=guessFactor;
		}

	}

}
