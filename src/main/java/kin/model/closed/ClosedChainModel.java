package kin.model.closed;

import java.util.Arrays;

import kin.model.BodyModel;

/**
 * Groups two or three legs into one closed chain, registers it with the body, claims every passive
 * element of every leg and classifies the chain by its sorted leg types.
 */
public class ClosedChainModel {
	/**
	 * Chain of three legs, each with a full rotation element
	 */
	public static final int TRIPOD				= 1;
	/**
	 * Chain of a full rotation leg and a linear leg
	 */
	public static final int TIGHT_LEN 			= 2;
	/**
	 * Chain of a full rotation leg and an axial rotation leg
	 */
	public static final int TIGHT_ROT 			= 3;
	/**
	 * Chain of a leg with no passive element and a combined full rotation &amp; linear leg
	 */
	public static final int TIGHT_PSEUDO 		= 4;

	private int type = -1;

	public ClosedLegModel[] closedLegModels;
	
	public ClosedChainModel(BodyModel body, ClosedLegModel legModel0, ClosedLegModel legModel1) {
		this.closedLegModels = new ClosedLegModel[] {legModel0, legModel1};
		init(body);
	}

	public ClosedChainModel(BodyModel body, ClosedLegModel legModel0, ClosedLegModel legModel1, ClosedLegModel legModel2) {
		this.closedLegModels = new ClosedLegModel[] {legModel0, legModel1, legModel2};
		init(body);
	}

	/**
	 * Legs are sorted ascending by leg type first, so each pattern is checked in a single order.
	 * For example, AXISROT(3) and FULLROT(2) become FULLROT, AXISROT and match TIGHT_ROT.
	 */
	private void init(BodyModel body) {
		// sort leg models by type for easier determination of chain type
		Arrays.sort(closedLegModels, (a, b) -> Integer.compare(a.getType(), b.getType()));
		
		// determine the chain type
		if (closedLegModels.length == 3 && 
				closedLegModels[0].getType() == ClosedLegModel.FULLROT && 
				closedLegModels[1].getType() == ClosedLegModel.FULLROT && 
				closedLegModels[2].getType() == ClosedLegModel.FULLROT) {
			this.type = TRIPOD;
		}
		else if (closedLegModels.length == 2 && 
				closedLegModels[0].getType() == ClosedLegModel.FULLROT && 
				closedLegModels[1].getType() == ClosedLegModel.AXISROT) {
			this.type = TIGHT_ROT;
		}
		else if (closedLegModels.length == 2 && 
				closedLegModels[0].getType() == ClosedLegModel.NO_PASSIVE && 
				closedLegModels[1].getType() == ClosedLegModel.FULLROT_LINEAR) {
			this.type = TIGHT_PSEUDO;
		}
		else if (closedLegModels.length == 2 && 
				closedLegModels[0].getType() == ClosedLegModel.FULLROT && 
				closedLegModels[1].getType() == ClosedLegModel.LINEAR) {
			this.type = TIGHT_LEN;
		}
		else {
			// Any count or type combination not listed above is rejected. The message lists the
			// legs in sorted order.
			throw new IllegalArgumentException("Closed chain does not belong to a known pattern (" + dumpLegs() + ")");
		}

		// Assign this ClosedChainModel to passive element models.
		for (ClosedLegModel leg : closedLegModels) {
			for (PassiveElementModel passiveElementModel : leg.getPassiveElements()) {
				// Throws if the element already belongs to a chain. This includes the same element
				// appearing in two legs of this chain.
				passiveElementModel.assignClosedChain(this);
			}
		}
		body.addClosedChain(this);
	}
	
	public int getType() {
		return type;
	}
	
	/**
	 * Example output: "#0:FULLROT,#1:LINEAR". Indexes refer to the sorted array.
	 */
	public String dumpLegs() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < closedLegModels.length; i++) {
			if (i > 0) {
				buf.append(",");
			}
			buf.append("#" + i + ":" + closedLegModels[i].typeStr());
		}
		return buf.toString();
	}
}
