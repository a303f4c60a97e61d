/*
 * Combines the Boolean results of two child nodes with AND or OR, then merges any values those
 * children recorded into its own NodeValues. Because it is an OperatorNode itself, a parent
 * LogicalNode merges from it in turn, so the root exposes the values recorded anywhere below it.
 */
package com.talrovik.ag.storage.couch.service.filter2;

/**
 * Represents a logical witch can be and or or in logical expression.
 */
public class LogicalNode implements OperatorNode {

    private Node2 left, right;
    private Token.TokenType operator;
    /**
     * Created once; fields are only overwritten with non-null values, never cleared.
     */
    private NodeValues values = new NodeValues();

    public LogicalNode(Node2 left, Node2 right, Token.TokenType operator) {
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getType() {
        return Type.LOGICAL_NODE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue() {
        boolean result = false;
        if (this.operator == Token.TokenType.AND_OPERATOR) {
            // Java && short-circuits: when left is false the right child is not evaluated in this
            // call. A non-Boolean or null child value throws.
            result = (Boolean)left.getValue() && (Boolean)right.getValue();
        }
        else if (this.operator == Token.TokenType.OR_OPERATOR){
            result  = (Boolean)left.getValue() || (Boolean)right.getValue();
        }
        // Runs after evaluation because children fill their values inside getValue; right goes
        // second, so its values overwrite left's.
        collectValues(left);
        collectValues(right);
        return result;
    }

    private void collectValues(Node2 node) {
        if(node instanceof OperatorNode){
            OperatorNode operatorNode = (OperatorNode)node;
            if (operatorNode.getValues() != null) {

                if (operatorNode.getValues().getLongValue() != null) {
                    values.setLongValue(operatorNode.getValues().getLongValue());
                }
                if (operatorNode.getValues().getStringValue() != null) {
                    values.setStringValue(operatorNode.getValues().getStringValue());
                }

            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeValues getValues() {
        return values;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(NodeVisitor visitor) {
        // Pre-order: this node, then the left subtree, then the right.
        visitor.visit(this);
        left.accept(visitor);
        right.accept(visitor);
    }
}
