/*
 * Routes the whole batch of entities to a save or a submit hook by operation key. Both hooks do
 * nothing here, so subclasses override them to add errors. Any other key runs no checks.
 */
package kd.occ.ocbase.common.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 批量校验器：按操作分发到保存、提交校验
 */
public class BatchFastValidator extends AbstractValidator {

    @Override
    public void validate() {
        if ("save".equals(getOperateKey())) {
            save(getDataEntities());
        } else if ("submit".equals(getOperateKey())) {
            submit(getDataEntities());
        }
    }

    public void save(ExtendedDataEntity[] dataEntities) {
    }

    public void submit(ExtendedDataEntity[] dataEntities) {
    }
}
